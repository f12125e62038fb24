/*
 * Report generation exception for a missing resource; it only passes its message to the parent
 * exception.
 */
package com.welremex.quickbuild.plugin.report.engine.generator;

import com.welremex.quickbuild.plugin.report.engine.exception.ReportGenerateException;

/**
 * Exception thrown when no resource is found.
 */
public class NoResourceFoundException extends ReportGenerateException {
	private static final long serialVersionUID = 1L;

	public NoResourceFoundException(String message) {
		super(message);
	}
}
