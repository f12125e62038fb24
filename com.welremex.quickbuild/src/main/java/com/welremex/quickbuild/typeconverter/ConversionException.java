package com.welremex.quickbuild.typeconverter;

import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.util.ExceptionUtils;

/**
 * Thrown when a string can not be converted to the type of a property. The message is shown 
 * to the user as error of the property being edited.
 */
public class ConversionException extends QuickbuildException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 * 			conversion error
	 * @param factors
	 * 			pairs of name and value describing where the error occurs, for instance 
	 * 			"class", className, "property", propertyName
	 */
	public ConversionException(String message, Object... factors) {
		super(factors.length != 0? ExceptionUtils.buildMessage(message, factors): message);
	}
	
}
