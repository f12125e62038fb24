package com.welremex.quickbuild.rest.json;

import com.fasterxml.jackson.annotation.JacksonAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks Json inclusion strategy as <tt>snake_case</tt> which indicates an
 * underscore will be put between words in JSON property names. For
 * example, the "jsonSnakeCase" property will be converted to JSON property
 * "json_snake_case".
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@JacksonAnnotation
public @interface JsonSnakeCase {

}
