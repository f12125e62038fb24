/*
 * A node launcher that always fails: it holds one error message, and each launcher operation
 * throws a QuickbuildException with that message instead of doing any work. Callers see the same
 * error whichever operation they use.
 */
package com.welremex.quickbuild.grid.cloud;

import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ErrorMessage;

public class FailsafeNodeLauncher extends NodeLauncher {

	private static final long serialVersionUID = 1L;

	/**
	 * Message passed to every thrown exception; it stays null when the no-arg constructor is used.
	 */
	private String errorMessage;
	
	public FailsafeNodeLauncher() {
	}

	public FailsafeNodeLauncher(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@Editable
	@ErrorMessage
	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public LaunchResult launchNode(String userData, boolean testLaunch) {
		throw new QuickbuildException(errorMessage);
	}

	@Override
	public void terminateNode(String nodeInstanceId) {
		throw new QuickbuildException(errorMessage);
	}

	@Override
	public boolean isTerminated(String nodeInstanceId) {
		throw new QuickbuildException(errorMessage);
	}

	@Override
	public boolean shouldRetest(NodeLauncher beforeModification) {
		throw new QuickbuildException(errorMessage);
	}

}
