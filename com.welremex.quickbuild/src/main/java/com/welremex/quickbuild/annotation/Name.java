package com.welremex.quickbuild.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

import com.welremex.quickbuild.validation.validator.NameValidator;

/**
 * Checks that the annotated name does not contain characters reserved for paths and expressions, 
 * that is any of , / \ : * ? " &lt; &gt; | [ ]
 */
@Target({ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy=NameValidator.class)
public @interface Name {
	
	String message() default "Can not contain any of below characters: , / \\ : * ? \" < > | [ ]";
	
	Class<?>[] groups() default {};
	
	Class<? extends Payload>[] payload() default {};
	
}
