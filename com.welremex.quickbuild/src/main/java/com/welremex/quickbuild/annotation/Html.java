/*
 * Runtime-retained marker annotation with no members, allowed only on methods, so it can be
 * detected by reflection.
 */
package com.welremex.quickbuild.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Html {

	
}
