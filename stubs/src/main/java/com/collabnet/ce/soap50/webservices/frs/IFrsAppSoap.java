package com.collabnet.ce.soap50.webservices.frs;

/*
 * Stand-in for the IFrsAppSoap interface of the CollabNet TeamForge SOAP50 SDK (com.collabnet.ce.soap50),
 * which is not on Maven Central. Only the operations the TeamForge plugin's CollabNetApp calls; they are
 * answered by the in-memory TeamForge (InMemoryTeamForge) that ClientSoapStubFactory hands out.
 */
public interface IFrsAppSoap {

	PackageSoapRow[] getPackageList(String sessionId, String projectId) throws java.rmi.RemoteException;

	ReleaseSoapDO[] getReleaseList(String sessionId, String packageId) throws java.rmi.RemoteException;

	ReleaseSoapDO createRelease(String sessionId, String packageId, String title, String description, 
			String status, String maturity) throws java.rmi.RemoteException;

	FrsFileSoapDO[] getFrsFileList(String sessionId, String releaseId) throws java.rmi.RemoteException;

	FrsFileSoapDO createFrsFile(String sessionId, String releaseId, String fileName, String mimeType, 
			String fileId) throws java.rmi.RemoteException;

	void deleteFrsFile(String sessionId, String frsFileId) throws java.rmi.RemoteException;
}
