package com.welremex.quickbuild.validation.validator;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import com.welremex.quickbuild.annotation.Name;

public class NameValidator implements ConstraintValidator<Name, String> {

	/**
	 * Characters a name may not contain, as names are used as path segments of configurations, 
	 * as directory names and inside expressions.
	 */
	public static final String INVALID_CHARS = ",/\\:*?\"<>|[]";
	
	public void initialize(Name constraintAnnotation) {
	}

	public boolean isValid(String value, ConstraintValidatorContext constraintContext) {
		// null is left to @NotEmpty
		return value == null || isValid(value);
	}

	/**
	 * Check whether specified name contains none of the invalid characters.
	 */
	public static boolean isValid(String name) {
		for (int i=0; i<name.length(); i++) {
			if (INVALID_CHARS.indexOf(name.charAt(i)) != -1)
				return false;
		}
		return true;
	}
	
	/**
	 * Make specified name valid by replacing each invalid character with an underscore.
	 */
	public static String correct(String name) {
		if (name == null)
			return null;
		StringBuilder builder = new StringBuilder(name.length());
		for (int i=0; i<name.length(); i++) {
			char ch = name.charAt(i);
			if (INVALID_CHARS.indexOf(ch) != -1)
				builder.append('_');
			else
				builder.append(ch);
		}
		return builder.toString();
	}
	
}
