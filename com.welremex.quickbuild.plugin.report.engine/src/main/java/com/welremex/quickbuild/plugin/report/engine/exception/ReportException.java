/*
 * Root of the report engine's unchecked exceptions; extending RuntimeException means callers need
 * not declare or catch it.
 */
package com.welremex.quickbuild.plugin.report.engine.exception;

public class ReportException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ReportException() {
	}

	public ReportException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public ReportException(String msg) {
		super(msg);
	}

	public ReportException(Throwable cause) {
		super(cause);
	}

}
