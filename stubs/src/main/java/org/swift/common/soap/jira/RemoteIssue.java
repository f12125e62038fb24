/*
 * Issue fields are plain get/set pairs with no checks. Unlike the Axis-generated bean, this class
 * has no attachmentNames or votes fields, and no generated equals, hashCode or type metadata, so
 * two issues with equal fields are not equal here.
 */
package org.swift.common.soap.jira;

/*
 * Stand-in for the Axis-generated JIRA SOAP v2 client type RemoteIssue (org.swift.common.soap.jira),
 * which is not on Maven Central. Plain bean with the fields of the SOAP type; written from the
 * callers in the JIRA tracker plugin.
 */
public class RemoteIssue extends AbstractRemoteEntity implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private RemoteVersion[] affectsVersions;

	private String assignee;

	private RemoteComponent[] components;

	private java.util.Calendar created;

	private RemoteCustomFieldValue[] customFieldValues;

	private String description;

	private java.util.Calendar duedate;

	private String environment;

	private RemoteVersion[] fixVersions;

	private String key;

	private String priority;

	private String project;

	private String reporter;

	private String resolution;

	private String status;

	private String summary;

	private String type;

	private java.util.Calendar updated;

	public RemoteVersion[] getAffectsVersions() {
		return affectsVersions;
	}

	public void setAffectsVersions(RemoteVersion[] affectsVersions) {
		this.affectsVersions = affectsVersions;
	}

	public String getAssignee() {
		return assignee;
	}

	public void setAssignee(String assignee) {
		this.assignee = assignee;
	}

	public RemoteComponent[] getComponents() {
		return components;
	}

	public void setComponents(RemoteComponent[] components) {
		this.components = components;
	}

	public java.util.Calendar getCreated() {
		return created;
	}

	public void setCreated(java.util.Calendar created) {
		this.created = created;
	}

	public RemoteCustomFieldValue[] getCustomFieldValues() {
		return customFieldValues;
	}

	public void setCustomFieldValues(RemoteCustomFieldValue[] customFieldValues) {
		this.customFieldValues = customFieldValues;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public java.util.Calendar getDuedate() {
		return duedate;
	}

	public void setDuedate(java.util.Calendar duedate) {
		this.duedate = duedate;
	}

	public String getEnvironment() {
		return environment;
	}

	public void setEnvironment(String environment) {
		this.environment = environment;
	}

	public RemoteVersion[] getFixVersions() {
		return fixVersions;
	}

	public void setFixVersions(RemoteVersion[] fixVersions) {
		this.fixVersions = fixVersions;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public String getReporter() {
		return reporter;
	}

	public void setReporter(String reporter) {
		this.reporter = reporter;
	}

	public String getResolution() {
		return resolution;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public java.util.Calendar getUpdated() {
		return updated;
	}

	public void setUpdated(java.util.Calendar updated) {
		this.updated = updated;
	}
}
