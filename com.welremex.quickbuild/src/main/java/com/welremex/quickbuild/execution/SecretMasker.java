package com.welremex.quickbuild.execution;

import java.io.Serializable;

/**
 * Masks secrets (passwords for instance) contained in a command line, in its output and in its 
 * error messages before they are logged or shown.
 */
public abstract class SecretMasker implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * @return
	 * 			specified message with secrets replaced
	 */
	public abstract String mask(String message);
	
	/**
	 * Quote specified argument the way it appears in the description of a command line: an 
	 * argument containing double quotes is put inside single quotes, and an empty argument or an 
	 * argument containing white spaces is put inside double quotes. Maskers use this to find a 
	 * secret argument in the command line description. 
	 */
	public static String quoteIfNecessary(String argument) {
		if (argument == null)
			return null;
		if (argument.indexOf('"') != -1) {
			if (argument.indexOf('\'') == -1)
				return "'" + argument + "'";
			else
				return "\"" + argument.replace("\"", "\\\"") + "\"";
		} else if (argument.length() == 0 || argument.indexOf(' ') != -1 || argument.indexOf('\t') != -1) {
			return "\"" + argument + "\"";
		} else {
			return argument;
		}
	}
	
}
