/*
 * Parse error for badly formed XML, optionally carrying the offending XML in its message.
 */
package com.welremex.quickbuild.plugin.report.engine.exception;

import org.dom4j.Node;

public class MalFormedXMLException extends ParseException {

	private static final long serialVersionUID = 1L;

	public MalFormedXMLException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public MalFormedXMLException(String msg) {
		super(msg);
	}

	/**
	 * Appends the node serialized by dom4j's asXML between brackets, so the raw XML shows up in
	 * the message; node must not be null.
	 */
	public MalFormedXMLException(String msg, Node node) {
		super(msg + " XML [\n" + node.asXML() + "\n]");
	}

}
