/*
 * Stand-in for the Crowd 1.x client interface
 * com.atlassian.crowd.integration.service.soap.client.SecurityServerClient (not on Maven Central),
 * with the calls the Crowd authenticator plugin makes.
 */
package com.atlassian.crowd.integration.service.soap.client;

import com.atlassian.crowd.integration.exception.InvalidAuthenticationException;
import com.atlassian.crowd.integration.exception.InvalidAuthorizationTokenException;
import com.atlassian.crowd.integration.soap.SOAPPrincipal;

import java.rmi.RemoteException;

public interface SecurityServerClient {

	/**
	 * Signs the application in with its name and password.
	 */
	void authenticate() throws InvalidAuthorizationTokenException, RemoteException;
	
	/**
	 * Signs a principal in and returns its token.
	 */
	String authenticatePrincipalSimple(String userName, String password) 
			throws InvalidAuthenticationException, InvalidAuthorizationTokenException, RemoteException;
	
	SOAPPrincipal findPrincipalByToken(String token) throws InvalidAuthorizationTokenException, RemoteException;
	
	/**
	 * Null if there is no such principal.
	 */
	SOAPPrincipal findPrincipalByName(String name) throws InvalidAuthorizationTokenException, RemoteException;
	
	String[] findGroupMemberships(String principalName) throws InvalidAuthorizationTokenException, RemoteException;
	
}
