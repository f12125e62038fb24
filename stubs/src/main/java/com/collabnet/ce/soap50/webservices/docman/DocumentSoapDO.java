/*
 * Adds document fields to the shared item bean; setters store values unchecked, so nothing ties
 * currentVersion to latestVersion or locked to status, and unset ints read 0.
 */
package com.collabnet.ce.soap50.webservices.docman;

/*
 * Stand-in for DocumentSoapDO of the CollabNet TeamForge SOAP50 SDK (com.collabnet.ce.soap50), which is not
 * on Maven Central. Plain data object with the fields the TeamForge plugin and its CollabNetApp use.
 */
public class DocumentSoapDO extends com.collabnet.ce.soap50.webservices.cemain.ItemSoapDO implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String description;

	private String status;

	private boolean locked;

	private int currentVersion;

	private int latestVersion;

	private String versionComment;

	private String fileName;

	private String mimeType;

	private String fileId;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public int getCurrentVersion() {
		return currentVersion;
	}

	public void setCurrentVersion(int currentVersion) {
		this.currentVersion = currentVersion;
	}

	public int getLatestVersion() {
		return latestVersion;
	}

	public void setLatestVersion(int latestVersion) {
		this.latestVersion = latestVersion;
	}

	public String getVersionComment() {
		return versionComment;
	}

	public void setVersionComment(String versionComment) {
		this.versionComment = versionComment;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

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
}
