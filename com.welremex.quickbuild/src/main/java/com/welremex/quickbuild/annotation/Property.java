/*
 * Runtime-retained annotation on methods or fields whose value names the DOM property.
 */
package com.welremex.quickbuild.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specify a property of a DOM node
 *
 */
@Target({ ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Property {
	
	// There is no default, so every use must supply the property string.
	String value();
	
}
