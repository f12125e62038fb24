package com.collabnet.ce.soap50.fault;

/*
 * Stand-in for the "no such object" fault of the CollabNet TeamForge SOAP50 SDK
 * (com.collabnet.ce.soap50), which is not on Maven Central: raised when an id names nothing.
 */
public class NoSuchObjectFault extends java.rmi.RemoteException {

	private static final long serialVersionUID = 1L;

	public NoSuchObjectFault(String message) {
		super(message);
	}
}
