package com.welremex.quickbuild.plugin.scm.helper;

/**
 * Thrown by the XML change log parsers when the log is too big to be parsed in memory.
 */
public class TooBigXMLLogException extends ScmException {

	private static final long serialVersionUID = 1L;

	public TooBigXMLLogException() {
		super("Change log is too big to be parsed.");
	}

}
