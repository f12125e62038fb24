/*
 * Runtime-retained annotation for types and methods; Aggregation's getters use it to attach text
 * such as "Get name of the aggregation."
 */
package com.welremex.quickbuild.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface ScriptApi {

	// Defaults to an empty string, so @ScriptApi can be used without text.
	String value() default "";

}
