/*
 * Runtime-retained annotation for methods and fields that carries one required string in value,
 * read reflectively when processed.
 */
package com.welremex.quickbuild.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ExpressionProvider {
	
	String value();
	
}
