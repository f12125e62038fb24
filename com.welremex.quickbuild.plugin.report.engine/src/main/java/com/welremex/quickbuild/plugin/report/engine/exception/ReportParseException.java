/*
 * Unchecked error for a report that fails to parse.
 */
package com.welremex.quickbuild.plugin.report.engine.exception;

public class ReportParseException extends ReportException {

	private static final long serialVersionUID = 1L;

	public ReportParseException(String reportName) {
		super("Parsing report '" + reportName +"' failed.");
	}
	
	/**
	 * The cause is folded into the message text only and is not passed on as this exception's
	 * cause; a null cause would throw here.
	 */
	public ReportParseException(String reportName, Throwable cause) {
		super("Parsing report '" + reportName +"' failed, reason: " + cause.getMessage());
	}

}
