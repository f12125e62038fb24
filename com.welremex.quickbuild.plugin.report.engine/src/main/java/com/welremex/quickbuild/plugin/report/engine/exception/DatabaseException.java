package com.welremex.quickbuild.plugin.report.engine.exception;

/**
 * Thrown when the report data store can not be opened, queried or updated.
 */
public class DatabaseException extends ReportException {

	private static final long serialVersionUID = 1L;

	public DatabaseException(String msg) {
		super(msg);
	}

	public DatabaseException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public DatabaseException(Throwable cause) {
		super(cause);
	}

}
