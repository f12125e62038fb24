package com.welremex.quickbuild.security;

/**
 * What an {@link SSOProvider} reports of a signed in user: the login name it provides, in 
 * addition to the details of {@link AuthenticationResult}.
 */
public class SSOAuthenticationResult extends AuthenticationResult {

	private static final long serialVersionUID = 1L;

	private String loginName;

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}
	
}
