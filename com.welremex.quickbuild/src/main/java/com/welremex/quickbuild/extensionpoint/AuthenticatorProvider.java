/*
 * Plugin point naming an Authenticator class, which doubles as its TypeProvider type class.
 */
package com.welremex.quickbuild.extensionpoint;

import com.welremex.quickbuild.extensionpoint.support.TypeInstance;
import com.welremex.quickbuild.extensionpoint.support.TypeProvider;
import com.welremex.quickbuild.security.Authenticator;

public abstract class AuthenticatorProvider implements TypeProvider {

	public abstract Class<? extends Authenticator> getAuthenticatorClass();

	/**
	 * Not final, unlike most sibling providers here, so a subclass may override it.
	 */
	@Override
	public Class<? extends TypeInstance> getTypeClass() {
		return getAuthenticatorClass();
	}

}
