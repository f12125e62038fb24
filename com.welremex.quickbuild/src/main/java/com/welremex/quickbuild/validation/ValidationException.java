package com.welremex.quickbuild.validation;

import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.util.ExceptionUtils;

/**
 * Thrown when an edited bean does not pass validation.
 */
public class ValidationException extends QuickbuildException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 * 			validation error
	 * @param factors
	 * 			pairs of name and value describing where the error occurs, for instance 
	 * 			"class", className, "property", propertyName
	 */
	public ValidationException(String message, Object... factors) {
		super(factors.length != 0? ExceptionUtils.buildMessage(message, factors): message);
	}
	
}
