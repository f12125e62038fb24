/*
 * Runtime-retained annotation that gives a field or method a name, a NodeType (ATTRIBUTE by
 * default), an empty value, and data and required flags.
 */
package com.welremex.quickbuild.plugin.report.engine.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Alias {

	/**
	 * alias name for the field/method.
	 * 
	 */
	String name() default "";
	
	NodeType type() default NodeType.ATTRIBUTE;
	
	String empty() default ""; 
	
	boolean data() default false;
	
	boolean required() default false;
	
}
