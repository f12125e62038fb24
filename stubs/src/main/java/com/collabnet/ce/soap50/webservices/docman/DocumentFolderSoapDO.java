package com.collabnet.ce.soap50.webservices.docman;

/*
 * Stand-in for DocumentFolderSoapDO of the CollabNet TeamForge SOAP50 SDK (com.collabnet.ce.soap50), which is not
 * on Maven Central. Plain data object with the fields the TeamForge plugin and its CollabNetApp use.
 */
public class DocumentFolderSoapDO extends com.collabnet.ce.soap50.webservices.cemain.ItemSoapDO implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String description;

	private String parentFolderId;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getParentFolderId() {
		return parentFolderId;
	}

	public void setParentFolderId(String parentFolderId) {
		this.parentFolderId = parentFolderId;
	}
}
