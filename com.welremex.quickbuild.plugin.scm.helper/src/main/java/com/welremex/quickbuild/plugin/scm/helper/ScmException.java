package com.welremex.quickbuild.plugin.scm.helper;

import com.welremex.quickbuild.QuickbuildException;

/**
 * Thrown when an SCM command or the data it returns can not be used.
 */
public class ScmException extends QuickbuildException {

	private static final long serialVersionUID = 1L;

	public ScmException(String message) {
		super(message);
	}

	public ScmException(String message, Throwable cause) {
		super(message, cause);
	}

}
