/*
 * Stand-in for the Crowd 1.x client class com.atlassian.crowd.integration.exception.InvalidAuthenticationException (the
 * Crowd client is not on Maven Central): thrown when a principal's user name or password was refused.
 */
package com.atlassian.crowd.integration.exception;

public class InvalidAuthenticationException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidAuthenticationException(String message) {
		super(message);
	}
	
}
