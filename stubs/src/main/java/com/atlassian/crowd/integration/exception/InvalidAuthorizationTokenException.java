/*
 * Stand-in for the Crowd 1.x client class com.atlassian.crowd.integration.exception.InvalidAuthorizationTokenException (the
 * Crowd client is not on Maven Central): thrown when the application's sign-in to the Crowd server was refused.
 */
package com.atlassian.crowd.integration.exception;

public class InvalidAuthorizationTokenException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidAuthorizationTokenException(String message) {
		super(message);
	}
	
}
