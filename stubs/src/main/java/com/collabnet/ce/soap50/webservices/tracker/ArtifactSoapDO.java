/*
 * Adds tracker fields to the shared item bean; setters store values unchecked, so nothing links
 * status to statusClass, the three effort fields to one another, or closeDate to status. Unset
 * ints read 0, autosumming false and references null; flexFields keeps the passed object itself,
 * so later changes to it show through the getter.
 */
package com.collabnet.ce.soap50.webservices.tracker;

/*
 * Stand-in for ArtifactSoapDO of the CollabNet TeamForge SOAP50 SDK (com.collabnet.ce.soap50), which is not
 * on Maven Central. Plain data object with the fields the TeamForge plugin and its CollabNetApp use.
 */
public class ArtifactSoapDO extends com.collabnet.ce.soap50.webservices.cemain.ItemSoapDO implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String description;

	private String group;

	private String category;

	private String status;

	private String statusClass;

	private String customer;

	private int priority;

	private int estimatedEffort;

	private int actualEffort;

	private int remainingEffort;

	private boolean autosumming;

	private int points;

	private String assignedTo;

	private String reportedReleaseId;

	private String resolvedReleaseId;

	private String planningFolderId;

	private java.util.Date closeDate;

	private com.collabnet.ce.soap50.types.SoapFieldValues flexFields;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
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

	public String getCustomer() {
		return customer;
	}

	public void setCustomer(String customer) {
		this.customer = customer;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getEstimatedEffort() {
		return estimatedEffort;
	}

	public void setEstimatedEffort(int estimatedEffort) {
		this.estimatedEffort = estimatedEffort;
	}

	public int getActualEffort() {
		return actualEffort;
	}

	public void setActualEffort(int actualEffort) {
		this.actualEffort = actualEffort;
	}

	public int getRemainingEffort() {
		return remainingEffort;
	}

	public void setRemainingEffort(int remainingEffort) {
		this.remainingEffort = remainingEffort;
	}

	public boolean isAutosumming() {
		return autosumming;
	}

	public void setAutosumming(boolean autosumming) {
		this.autosumming = autosumming;
	}

	public int getPoints() {
		return points;
	}

	public void setPoints(int points) {
		this.points = points;
	}

	public String getAssignedTo() {
		return assignedTo;
	}

	public void setAssignedTo(String assignedTo) {
		this.assignedTo = assignedTo;
	}

	public String getReportedReleaseId() {
		return reportedReleaseId;
	}

	public void setReportedReleaseId(String reportedReleaseId) {
		this.reportedReleaseId = reportedReleaseId;
	}

	public String getResolvedReleaseId() {
		return resolvedReleaseId;
	}

	public void setResolvedReleaseId(String resolvedReleaseId) {
		this.resolvedReleaseId = resolvedReleaseId;
	}

	public String getPlanningFolderId() {
		return planningFolderId;
	}

	public void setPlanningFolderId(String planningFolderId) {
		this.planningFolderId = planningFolderId;
	}

	public java.util.Date getCloseDate() {
		return closeDate;
	}

	public void setCloseDate(java.util.Date closeDate) {
		this.closeDate = closeDate;
	}

	public com.collabnet.ce.soap50.types.SoapFieldValues getFlexFields() {
		return flexFields;
	}

	public void setFlexFields(com.collabnet.ce.soap50.types.SoapFieldValues flexFields) {
		this.flexFields = flexFields;
	}
}
