/*
 * Holds the authenticator being edited so the generic property editor can show it as one editable
 * property; NotNull makes a missing authenticator a constraint violation under bean validation.
 */
package com.welremex.quickbuild.web.page.administration.security;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.security.Authenticator;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

public class AuthenticatorEditBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private Authenticator authenticator;

	@Editable
	@NotNull
	public Authenticator getAuthenticator() {
		return authenticator;
	}

	public void setAuthenticator(Authenticator authenticator) {
		this.authenticator = authenticator;
	}
	
}
