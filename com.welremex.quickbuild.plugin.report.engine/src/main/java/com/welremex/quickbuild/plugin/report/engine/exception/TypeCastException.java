/*
 * Unchecked error for a value that cannot be converted to a DataType, with messages that can name
 * the value, its runtime class and the target type.
 */
package com.welremex.quickbuild.plugin.report.engine.exception;

import com.welremex.quickbuild.plugin.report.engine.extensionpoint.DataType;

public class TypeCastException extends ReportException {

	private static final long serialVersionUID = 1L;

	public TypeCastException() {
		super("Type Cast Failed.");
	}

	public TypeCastException(String msg) {
		super(msg);
	}

	public TypeCastException(String msg, Throwable cause) {
		super(msg, cause);
	}

	/**
	 * value must be non-null, since its toString and getClass are called; an Integer 5 gives
	 * "Can't convert object<5> from java.lang.Integer to " followed by the type's text.
	 */
	public TypeCastException(Object value, DataType type) {
		super("Can't convert object<" + value.toString() + "> from "
				+ value.getClass().getName() + " to " + type);
	}

	public TypeCastException(Object value, DataType type, Throwable cause) {
		super("Can't convert object<" + value.toString() + "> from "
				+ value.getClass().getName() + " to " + type, cause);
	}

}
