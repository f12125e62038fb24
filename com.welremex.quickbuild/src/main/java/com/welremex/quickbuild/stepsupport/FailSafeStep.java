package com.welremex.quickbuild.stepsupport;

import com.welremex.quickbuild.QuickbuildException;

/**
 * Placeholder of a step whose definition can not be loaded. Its description holds the 
 * loading error.
 */
public class FailSafeStep extends Step {

	private static final long serialVersionUID = 1L;

	@Override
	public void run() {
		throw new QuickbuildException("Step '" + getName() + "' can not be loaded: " + getDescription());
	}

}
