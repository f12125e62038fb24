/*
 * Unchecked error for an unusable format pattern; one constructor builds its message from the
 * pattern and the DataType, whose toString supplies the type text shown between the angle
 * brackets.
 */
package com.welremex.quickbuild.plugin.report.engine.exception;

import com.welremex.quickbuild.plugin.report.engine.extensionpoint.DataType;

public class InvalidFormatPatternException extends ReportException {

	private static final long serialVersionUID = 1L;

	public InvalidFormatPatternException(String msg) {
		super(msg);
	}

	public InvalidFormatPatternException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public InvalidFormatPatternException(String pattern, DataType dataType) {
		super("The pattern <" + pattern + "> for datatype <" + dataType
				+ "> is invalid.");
	}

}
