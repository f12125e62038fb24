package com.collabnet.ce.soap50.webservices.docman;

/*
 * Stand-in for the IDocumentAppSoap interface of the CollabNet TeamForge SOAP50 SDK (com.collabnet.ce.soap50),
 * which is not on Maven Central. Only the operations the TeamForge plugin's CollabNetApp calls; they are
 * answered by the in-memory TeamForge (InMemoryTeamForge) that ClientSoapStubFactory hands out.
 */
public interface IDocumentAppSoap {

	DocumentSoapDO getDocumentData(String sessionId, String documentId, int version) throws java.rmi.RemoteException;

	void setDocumentData(String sessionId, DocumentSoapDO data, String fileId) throws java.rmi.RemoteException;

	DocumentFolderSoapDO getRootDocumentFolder(String sessionId, String projectId) throws java.rmi.RemoteException;

	DocumentFolderSoapDO[] getDocumentFolderList(String sessionId, String parentFolderId) throws java.rmi.RemoteException;

	DocumentFolderSoapDO createDocumentFolder(String sessionId, String parentFolderId, String title, 
			String description) throws java.rmi.RemoteException;

	DocumentSoapRow[] getDocumentList(String sessionId, String folderId) throws java.rmi.RemoteException;

	DocumentSoapDO createDocument(String sessionId, String folderId, String title, String description, 
			String versionComment, String status, boolean createLocked, String fileName, String mimeType, 
			String fileId, String associationId, String associationDesc) throws java.rmi.RemoteException;
}
