/*
 * Abstract step run against a BootActionSupport, with a slot to record any throwable it raised.
 */
package com.welremex.quickbuild.bootstrap;

public abstract class BootAction {
	private Throwable exception;
	
	public abstract void execute(BootActionSupport support);

	public Throwable getException() {
		return exception;
	}

	public void setException(Throwable exception) {
		this.exception = exception;
	}

}
