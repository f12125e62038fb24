/*
 * Unchecked exception built only from caller-supplied message text, with no default.
 */
package com.welremex.quickbuild;

public class AuthenticationException extends QuickbuildException {

	private static final long serialVersionUID = 1L;

	public AuthenticationException(String message) {
		super(message);
	}

}
