package com.collabnet.ce.soap50.webservices.tracker;

/*
 * Stand-in for the ITrackerAppSoap interface of the CollabNet TeamForge SOAP50 SDK (com.collabnet.ce.soap50),
 * which is not on Maven Central. Only the operations the TeamForge plugin's CollabNetApp calls; they are
 * answered by the in-memory TeamForge (InMemoryTeamForge) that ClientSoapStubFactory hands out.
 */
public interface ITrackerAppSoap {

	TrackerSoapRow[] getTrackerList(String sessionId, String projectId) throws java.rmi.RemoteException;

	ArtifactSoapDO createArtifact(String sessionId, String trackerId, String title, String description, 
			String status, int priority, String assignedUsername, 
			com.collabnet.ce.soap50.types.SoapFieldValues flexFields) throws java.rmi.RemoteException;

	ArtifactSoapDO getArtifactData(String sessionId, String artifactId) throws java.rmi.RemoteException;

	Artifact2SoapDO getArtifact2Data(String sessionId, String artifactId) throws java.rmi.RemoteException;

	void setArtifactData(String sessionId, ArtifactSoapDO data, String comment) throws java.rmi.RemoteException;

	Artifact2SoapRow[] findArtifacts(String sessionId, String query, String projectId) throws java.rmi.RemoteException;
}
