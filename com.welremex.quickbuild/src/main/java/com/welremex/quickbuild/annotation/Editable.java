package com.welremex.quickbuild.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class or a getter as editable in the bean editor, shown in the viewer and listed as an implementation. 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Editable {
	
	String name() default "";
	
	int order() default 0;
	
	String description() default "";
	
	String category() default "";
	
}
