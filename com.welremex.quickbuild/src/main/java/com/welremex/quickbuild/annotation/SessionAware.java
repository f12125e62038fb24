package com.welremex.quickbuild.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates that a session is needed in the method during execution, and it should be passed to
 * the method as its first argument.
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface SessionAware {
	
	/**
	 * A transactional session will be passed as first argument to the method.
	 */
	boolean transactional() default false;
	
}
