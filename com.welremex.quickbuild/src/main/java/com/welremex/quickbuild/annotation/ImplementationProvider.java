package com.welremex.quickbuild.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ImplementationProvider {

	/**
	 * Defaults to Void.class when unset; Aggregation sets only method.
	 */
	Class<?> clazz() default Void.class;
	
	/**
	 * @return
	 * 			Name of the method returning classes which can 
	 * 			be used to realize the abstract property
	 */
	String method();

}
