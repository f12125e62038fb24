package com.welremex.quickbuild.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Used with String field/property to indicate that it accepts multiline input, and 
 * specify the number of lines in the text area.
 * 
 *
 */
@Target({ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Multiline {
	
	/**
	 * Number of lines of the text area.
	 */
	int value() default 4;
	
}
