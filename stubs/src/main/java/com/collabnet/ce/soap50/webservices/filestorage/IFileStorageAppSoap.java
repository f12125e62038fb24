package com.collabnet.ce.soap50.webservices.filestorage;

/*
 * Stand-in for the IFileStorageAppSoap interface of the CollabNet TeamForge SOAP50 SDK (com.collabnet.ce.soap50),
 * which is not on Maven Central. Only the operations the TeamForge plugin's CollabNetApp calls; they are
 * answered by the in-memory TeamForge (InMemoryTeamForge) that ClientSoapStubFactory hands out.
 */
public interface IFileStorageAppSoap {

	String startFileUpload(String sessionId) throws java.rmi.RemoteException;

	void write(String sessionId, String fileId, byte[] data) throws java.rmi.RemoteException;

	void endFileUpload(String sessionId, String fileId) throws java.rmi.RemoteException;
}
