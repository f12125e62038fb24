/*
 * Wraps one document folder and reaches the document service through the session of the object it
 * was read from. Documents and subfolders are fetched again on every call. New folders and
 * documents get this folder as their parent, so they share its session. Every RemoteException is
 * rethrown as the unchecked TrackerException.
 */
package com.welremex.quickbuild.plugin.tracker.teamforge.client;

import com.collabnet.ce.soap50.webservices.docman.DocumentFolderSoapDO;
import com.collabnet.ce.soap50.webservices.docman.DocumentSoapRow;
import com.welremex.quickbuild.plugin.tracker.core.TrackerException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * A document folder of a project; its path is the titles from the root folder down, joined by '/'.
 */
public class CTFDocumentFolder extends CTFItem {

	private static final long serialVersionUID = 1L;

	CTFDocumentFolder(CTFObject parent, DocumentFolderSoapDO data) {
		super(parent, data);
	}

	public CTFList<CTFDocument> getDocuments() {
		try {
			CTFList<CTFDocument> list = new CTFList<CTFDocument>();
			// The list is rebuilt on every call, so it shows the server's current contents.
			for (DocumentSoapRow each: app.getDocumentAppSoap().getDocumentList(app.getSessionId(), getId()))
				list.add(new CTFDocument(this, each));
			return list;
		} catch (RemoteException e) {
			throw new TrackerException(e);
		}
	}

	/**
	 * This is package-private and returns a plain list, so subfolders have no lookup by title.
	 */
	List<CTFDocumentFolder> getFolders() {
		try {
			List<CTFDocumentFolder> list = new ArrayList<CTFDocumentFolder>();
			for (DocumentFolderSoapDO each: app.getDocumentAppSoap().getDocumentFolderList(app.getSessionId(), getId()))
				list.add(new CTFDocumentFolder(this, each));
			return list;
		} catch (RemoteException e) {
			throw new TrackerException(e);
		}
	}

	CTFDocumentFolder createFolder(String title) {
		try {
			// The title is also sent as the description.
			return new CTFDocumentFolder(this, app.getDocumentAppSoap().createDocumentFolder(
					app.getSessionId(), getId(), title, title));
		} catch (RemoteException e) {
			throw new TrackerException(e);
		}
	}

	/**
	 * Creates a document in this folder holding the uploaded file as its first version.
	 */
	public CTFDocument createDocument(String title, String description, String versionComment, String status, 
			boolean createLocked, String fileName, String mimeType, CTFFile file, String associationId, 
			String associationDesc) {
		try {
			// The file must already be uploaded, because only its id is sent. The server's
			// returned record becomes the new document.
			return new CTFDocument(this, app.getDocumentAppSoap().createDocument(app.getSessionId(), getId(), 
					title, description, versionComment, status, createLocked, fileName, mimeType, file.getId(), 
					associationId, associationDesc));
		} catch (RemoteException e) {
			throw new TrackerException(e);
		}
	}
}
