/*
 * Stand-in for the Crowd 1.x client class
 * com.atlassian.crowd.integration.service.cache.SimpleAuthenticationManager (not on Maven
 * Central): hands principal sign-ins to the security server client, without caching.
 */
package com.atlassian.crowd.integration.service.cache;

import com.atlassian.crowd.integration.service.soap.client.SecurityServerClient;

public class SimpleAuthenticationManager {

	private final SecurityServerClient securityServerClient;
	
	public SimpleAuthenticationManager(SecurityServerClient securityServerClient) {
		this.securityServerClient = securityServerClient;
	}
	
	public SecurityServerClient getSecurityServerClient() {
		return securityServerClient;
	}
	
}
