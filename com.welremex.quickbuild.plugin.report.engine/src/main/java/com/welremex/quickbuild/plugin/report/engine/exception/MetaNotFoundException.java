/*
 * Unchecked error raised when no meta data is defined for the named report.
 */
package com.welremex.quickbuild.plugin.report.engine.exception;

public class MetaNotFoundException extends ReportException {

	private static final long serialVersionUID = 1L;

	public MetaNotFoundException(String reportName) {
		super("The meta data for '" + reportName +"' is not defined.");
	}

}
