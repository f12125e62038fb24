package com.collabnet.ce.soap50.webservices.frs;

/*
 * Stand-in for FrsFileSoapDO of the CollabNet TeamForge SOAP50 SDK (com.collabnet.ce.soap50), which is not
 * on Maven Central. Plain data object with the fields the TeamForge plugin and its CollabNetApp use.
 */
public class FrsFileSoapDO extends com.collabnet.ce.soap50.webservices.cemain.ItemSoapDO implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String mimeType;

	private String fileId;

	private long size;

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
}
