package org.swift.common.soap.jira;

/*
 * Stand-in for the JIRA SOAP v2 fault RemoteException (org.swift.common.soap.jira), which is not on Maven
 * Central. Written from the callers in the JIRA tracker plugin.
 */
public class RemoteException extends java.rmi.RemoteException {

	private static final long serialVersionUID = 1L;

	public RemoteException() {
	}

	public RemoteException(String message) {
		super(message);
	}
}
