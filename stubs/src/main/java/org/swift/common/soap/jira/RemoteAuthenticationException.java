package org.swift.common.soap.jira;

/*
 * Stand-in for the JIRA SOAP v2 fault RemoteAuthenticationException (org.swift.common.soap.jira), which is not on Maven
 * Central. Written from the callers in the JIRA tracker plugin.
 */
public class RemoteAuthenticationException extends RemoteException {

	private static final long serialVersionUID = 1L;

	public RemoteAuthenticationException() {
	}

	public RemoteAuthenticationException(String message) {
		super(message);
	}
}
