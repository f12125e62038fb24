/*
 * Unchecked error for a report column that cannot be found, whose message names the report plus
 * either the missing column's name or the index that was given.
 */
package com.welremex.quickbuild.plugin.report.engine.exception;

public class ColumnNotFoundException extends ReportException {

	private static final long serialVersionUID = 1L;

	public ColumnNotFoundException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
	public ColumnNotFoundException(String columnName, String reportName) {
		super("Can't find column '"+columnName+"' in report '" + reportName +"'.");
	}
	
	public ColumnNotFoundException(int index, String reportName) {
		super("Column index '"+ index + "' in report '" + reportName +"' is invalid.");
	}

	public ColumnNotFoundException(String msg) {
		super(msg);
	}

}
