/*
 * Wraps a TeamForge document so it can be read and given new versions. It can be built from a full
 * document record or from a search row; a row gives only id, title and description. update posts a
 * file that has already been uploaded as the document's next version.
 */
package com.welremex.quickbuild.plugin.tracker.teamforge.client;

import com.collabnet.ce.soap50.webservices.cemain.ItemSoapDO;
import com.collabnet.ce.soap50.webservices.docman.DocumentSoapDO;
import com.collabnet.ce.soap50.webservices.docman.DocumentSoapRow;
import com.collabnet.ce.soap50.webservices.docman.IDocumentAppSoap;
import com.welremex.quickbuild.plugin.tracker.core.TrackerException;

import java.rmi.RemoteException;

public class CTFDocument extends CTFItem {

	private static final long serialVersionUID = 1L;

	private final String description;
	
	public CTFDocument(CTFObject parent, DocumentSoapRow data) {
		super(parent, toItemSoapDO(data));
		description = data.getDescription();
	}
	
	public CTFDocument(CTFObject parent, DocumentSoapDO data) {
		super(parent, data);
		description = data.getDescription();
	}

	/**
	 * Copies only the title and id, so the path and folder of a document built from a row are not
	 * taken from the row.
	 */
	private static ItemSoapDO toItemSoapDO(DocumentSoapRow data) {
		ItemSoapDO r = new ItemSoapDO();
		r.setTitle(data.getTitle());
		r.setId(data.getId());
		return r;
	}
	
	public String getDescription() {
		return description;
	}

	public void update(CTFFile file, String versionComment) {
		IDocumentAppSoap soap = app.getDocumentAppSoap();
		try {
			DocumentSoapDO docData = soap.getDocumentData(app.getSessionId(), getId(), 0);
			// The new version number is one past the latest; for example, latest version 3 gives
			// current version 4.
			docData.setCurrentVersion(docData.getLatestVersion() + 1);
			docData.setVersionComment(versionComment);
			// The file's id ties the uploaded content to the new version. A RemoteException from
			// either SOAP call becomes a TrackerException.
			soap.setDocumentData(app.getSessionId(), docData, file.getId());		
		} catch (RemoteException e) {
			throw new TrackerException(e);
		}
	}

	public String getURL() {
		// Forms the server URL plus "/sf/go/" plus the document id.
		return app.getServerUrl() + "/sf/go/" + getId();
	}
}
