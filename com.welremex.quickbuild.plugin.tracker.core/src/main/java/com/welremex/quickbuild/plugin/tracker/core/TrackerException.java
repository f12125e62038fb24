package com.welremex.quickbuild.plugin.tracker.core;

/**
 * Unchecked error raised when talking to an issue tracker fails.
 */
public class TrackerException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TrackerException(String message) {
		super(message);
	}

	public TrackerException(Throwable cause) {
		super(cause);
	}

	public TrackerException(String message, Throwable cause) {
		super(message, cause);
	}
}
