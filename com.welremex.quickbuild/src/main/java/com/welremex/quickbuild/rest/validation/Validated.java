package com.welremex.quickbuild.rest.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.groups.Default;

/**
 * Specify this annotation on REST resource parameter to instruct that 
 * the parameter be validated.
 *
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Validated {
	
	Class<?>[] value() default {Default.class};
	
}
