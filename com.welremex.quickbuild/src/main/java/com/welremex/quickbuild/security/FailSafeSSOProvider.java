/*
 * SSO provider whose three operations (processing a login response, starting a login and creating
 * an export link) each throw a QuickbuildException with the same fixed message, so none of them
 * returns normally.
 */
package com.welremex.quickbuild.security;

import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Editable;

import org.apache.wicket.Component;

@Editable(name="Failsafe SSO Provider")
public class FailSafeSSOProvider extends SSOProvider {

	private static final long serialVersionUID = 1L;

	@Override
	public SSOAuthenticationResult processLoginResponse() {
		throw new QuickbuildException("FailSafe SSO provider");
	}

	@Override
	public void initiateLogin(String redirectUrlAfterSignIn) {
		throw new QuickbuildException("FailSafe SSO provider");
	}
	
	/**
	 * Throws here even though the base method allows returning null when there is no export link.
	 */
	@Override
	public Component newExportLink(String componentId) {
		throw new QuickbuildException("FailSafe SSO provider");
	}

}
