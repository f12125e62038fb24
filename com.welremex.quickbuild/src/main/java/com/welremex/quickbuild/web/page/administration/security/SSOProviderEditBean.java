/*
 * Wraps the single sign-on provider as one editable property for the generic editor; unlike the
 * authenticator bean, its getter carries no NotNull constraint.
 */
package com.welremex.quickbuild.web.page.administration.security;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.security.SSOProvider;

import java.io.Serializable;

public class SSOProviderEditBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private SSOProvider ssoProvider;

	@Editable
	public SSOProvider getSsoProvider() {
		return ssoProvider;
	}

	public void setSsoProvider(SSOProvider ssoProvider) {
		this.ssoProvider = ssoProvider;
	}
	
}
