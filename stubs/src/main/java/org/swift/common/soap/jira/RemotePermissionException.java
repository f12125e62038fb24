package org.swift.common.soap.jira;

/*
 * Stand-in for the JIRA SOAP v2 fault RemotePermissionException (org.swift.common.soap.jira), which is not on Maven
 * Central. Written from the callers in the JIRA tracker plugin.
 */
public class RemotePermissionException extends RemoteException {

	private static final long serialVersionUID = 1L;

	public RemotePermissionException() {
	}

	public RemotePermissionException(String message) {
		super(message);
	}
}
