package org.swift.common.soap.jira;

/*
 * Stand-in for the JIRA SOAP v2 fault RemoteValidationException (org.swift.common.soap.jira), which is not on Maven
 * Central. Written from the callers in the JIRA tracker plugin.
 */
public class RemoteValidationException extends RemoteException {

	private static final long serialVersionUID = 1L;

	public RemoteValidationException() {
	}

	public RemoteValidationException(String message) {
		super(message);
	}
}
