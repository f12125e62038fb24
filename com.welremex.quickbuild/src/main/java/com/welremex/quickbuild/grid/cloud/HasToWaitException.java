package com.welremex.quickbuild.grid.cloud;

import com.welremex.quickbuild.QuickbuildException;

/**
 * Exception to indicate that we have to wait for something to proceed.
 */
@SuppressWarnings("serial")
public class HasToWaitException extends QuickbuildException {

	/**
	 * Thrown from NodeLauncher.launchNode when launching has to wait for a resource.
	 */
	public HasToWaitException(String message) {
		super(message);
	}

}
