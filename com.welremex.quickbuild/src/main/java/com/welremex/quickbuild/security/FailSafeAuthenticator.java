/*
 * Authenticator whose authenticate always throws a QuickbuildException carrying the configured
 * description as its message, so no login through it ever succeeds.
 */
package com.welremex.quickbuild.security;

import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Editable;

@Editable(name="Failsafe Authenticator")
public class FailSafeAuthenticator extends Authenticator {

	private static final long serialVersionUID = 1L;

	@Override
	public AuthenticationResult authenticate(String userName, String password) {
		throw new QuickbuildException(getDescription());
	}

}
