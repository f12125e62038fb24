package com.welremex.quickbuild.plugin.report.engine.exception;

/**
 * Thrown when a report definition or report file can not be parsed.
 */
public class ParseException extends ReportException {

	private static final long serialVersionUID = 1L;

	public ParseException(String msg) {
		super(msg);
	}

	public ParseException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
