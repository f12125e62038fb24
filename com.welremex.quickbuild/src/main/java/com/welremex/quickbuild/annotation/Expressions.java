package com.welremex.quickbuild.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * To specify that given property of a collection type contains a list of expressions to be 
 * processed.
 *
 */
@Target({ ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Expressions {
	
	// Required expressions for the annotated collection property; there is no default, so each use
	// lists them.
	String[] value();
	
}
