package com.collabnet.ce.soap50.webservices.cemain;

/*
 * Stand-in for the ICollabNetSoap interface of the CollabNet TeamForge SOAP50 SDK (com.collabnet.ce.soap50),
 * which is not on Maven Central. Only the operations the TeamForge plugin's CollabNetApp calls; they are
 * answered by the in-memory TeamForge (InMemoryTeamForge) that ClientSoapStubFactory hands out.
 */
public interface ICollabNetSoap {

	String login(String userName, String password) throws java.rmi.RemoteException;

	void logoff(String userName, String sessionId) throws java.rmi.RemoteException;

	UserSoapDO getUserData(String sessionId, String userName) throws java.rmi.RemoteException;

	Group2SoapRow[] getUserGroupList(String sessionId, String userName) throws java.rmi.RemoteException;

	ProjectSoapDO getProjectData(String sessionId, String projectId) throws java.rmi.RemoteException;

	void addGroupMember(String sessionId, String groupId, String userName) throws java.rmi.RemoteException;
}
