/*
 * Unchecked error for a type name that has not been registered.
 */
package com.welremex.quickbuild.plugin.report.engine.exception;

public class UnknownTypeException extends ReportException {

	private static final long serialVersionUID = 1L;

	public UnknownTypeException(String typeName) {
		super("The type <" + typeName + "> is not registered.");
	}

	/**
	 * Also names the extension class, so type x with java.lang.String yields "Unknown type 'x' for
	 * extension 'java.lang.String'."
	 */
	public UnknownTypeException(String typeName, Class<?> clazz) {
		super("Unknown type '" + typeName + "' for extension '"
				+ clazz.getName() + "'.");
	}
	
	public UnknownTypeException(String typeName, Throwable cause){
		super("The type '" + typeName + "' is not registered.", cause);
	}

}
