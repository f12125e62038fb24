/*
 * Error for a failed report generation; it extends QuickbuildException rather than
 * ReportException, so it sits outside that hierarchy.
 */
package com.welremex.quickbuild.plugin.report.engine.exception;

import com.welremex.quickbuild.QuickbuildException;

public class ReportGenerateException extends QuickbuildException {

	private static final long serialVersionUID = 1L;

	public ReportGenerateException(String msg) {
		super(msg);
	}

	public ReportGenerateException(String message, Throwable cause) {
		super(message, cause);
	}

}
