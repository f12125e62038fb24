/*
 * Signals a refused operation; the no-argument constructor supplies a fixed default message.
 */
package com.welremex.quickbuild;

public class AccessDeniedException extends QuickbuildException {

	private static final long serialVersionUID = 1L;
	
	public AccessDeniedException() {
		super("Access denied.");
	}

	public AccessDeniedException(String message) {
		super(message);
	}
	
}
