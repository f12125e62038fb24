/*
 * Stand-in for the Crowd 1.x client class com.atlassian.crowd.integration.http.HttpAuthenticatorImpl
 * (not on Maven Central): signs a principal in for an HTTP request, keeping the token as a request
 * attribute and a cookie, and reads the principal back from it.
 */
package com.atlassian.crowd.integration.http;

import com.atlassian.crowd.integration.exception.InvalidAuthenticationException;
import com.atlassian.crowd.integration.exception.InvalidAuthorizationTokenException;
import com.atlassian.crowd.integration.service.cache.SimpleAuthenticationManager;
import com.atlassian.crowd.integration.soap.SOAPPrincipal;

import java.rmi.RemoteException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpAuthenticatorImpl {

	public static final String TOKEN_KEY = "crowd.token_key";
	
	private final SimpleAuthenticationManager authenticationManager;
	
	public HttpAuthenticatorImpl(SimpleAuthenticationManager authenticationManager) {
		this.authenticationManager = authenticationManager;
	}
	
	public void authenticate(HttpServletRequest request, HttpServletResponse response, 
			String userName, String password) 
			throws InvalidAuthenticationException, InvalidAuthorizationTokenException, RemoteException {
		String token = authenticationManager.getSecurityServerClient().authenticatePrincipalSimple(userName, password);
		request.setAttribute(TOKEN_KEY, token);
		// A null response still signs the principal in, but no cookie is sent, so the token is
		// only in the request attribute and lasts only for this request.
		if (response != null) {
			Cookie cookie = new Cookie(TOKEN_KEY, token);
			cookie.setPath("/");
			response.addCookie(cookie);
		}
	}
	
	public String getToken(HttpServletRequest request) {
		String token = (String) request.getAttribute(TOKEN_KEY);
		if (token == null && request.getCookies() != null) {
			for (Cookie cookie: request.getCookies()) {
				if (cookie.getName().equals(TOKEN_KEY))
					token = cookie.getValue();
			}
		}
		return token;
	}
	
	public SOAPPrincipal getPrincipal(HttpServletRequest request) 
			throws InvalidAuthorizationTokenException, RemoteException {
		String token = getToken(request);
		if (token == null)
			throw new InvalidAuthorizationTokenException("No Crowd token in request.");
		return authenticationManager.getSecurityServerClient().findPrincipalByToken(token);
	}
	
}
