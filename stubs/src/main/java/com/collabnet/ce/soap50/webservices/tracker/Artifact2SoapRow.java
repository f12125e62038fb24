/*
 * Flat row bean that does not extend the shared item class, so it declares id, title and folderId
 * itself; setters store values unchecked, unset references read null, priority reads 0, and equals
 * is object identity.
 */
package com.collabnet.ce.soap50.webservices.tracker;

/*
 * Stand-in for Artifact2SoapRow of the CollabNet TeamForge SOAP50 SDK (com.collabnet.ce.soap50), which is not
 * on Maven Central. Plain data object with the fields the TeamForge plugin and its CollabNetApp use.
 */
public class Artifact2SoapRow implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String title;

	private String description;

	private String status;

	private String statusClass;

	private int priority;

	private String folderId;

	private String projectId;

	private String assignedToUsername;

	private String submittedByUsername;

	private java.util.Date submittedDate;

	private java.util.Date lastModifiedDate;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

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

	public String getStatusClass() {
		return statusClass;
	}

	public void setStatusClass(String statusClass) {
		this.statusClass = statusClass;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getFolderId() {
		return folderId;
	}

	public void setFolderId(String folderId) {
		this.folderId = folderId;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getAssignedToUsername() {
		return assignedToUsername;
	}

	public void setAssignedToUsername(String assignedToUsername) {
		this.assignedToUsername = assignedToUsername;
	}

	public String getSubmittedByUsername() {
		return submittedByUsername;
	}

	public void setSubmittedByUsername(String submittedByUsername) {
		this.submittedByUsername = submittedByUsername;
	}

	public java.util.Date getSubmittedDate() {
		return submittedDate;
	}

	public void setSubmittedDate(java.util.Date submittedDate) {
		this.submittedDate = submittedDate;
	}

	public java.util.Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	public void setLastModifiedDate(java.util.Date lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}
}
