/*
 * Malformed-XML error for a node with an invalid name, which the message quotes.
 */
package com.welremex.quickbuild.plugin.report.engine.exception;

public class IllegalNodeNameException extends MalFormedXMLException {

	private static final long serialVersionUID = 1L;

	public IllegalNodeNameException(String nodeName) {
		super("The node '"+ nodeName+"' is invalid.");
	}

}
