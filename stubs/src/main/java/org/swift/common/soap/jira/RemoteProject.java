package org.swift.common.soap.jira;

/*
 * Stand-in for the Axis-generated JIRA SOAP v2 client type RemoteProject (org.swift.common.soap.jira),
 * which is not on Maven Central. Plain bean with the fields of the SOAP type; written from the
 * callers in the JIRA tracker plugin.
 */
public class RemoteProject extends AbstractNamedRemoteEntity implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String description;

	private RemoteScheme issueSecurityScheme;

	private String key;

	private String lead;

	private RemoteScheme notificationScheme;

	private RemotePermissionScheme permissionScheme;

	private String projectUrl;

	private String url;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public RemoteScheme getIssueSecurityScheme() {
		return issueSecurityScheme;
	}

	public void setIssueSecurityScheme(RemoteScheme issueSecurityScheme) {
		this.issueSecurityScheme = issueSecurityScheme;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getLead() {
		return lead;
	}

	public void setLead(String lead) {
		this.lead = lead;
	}

	public RemoteScheme getNotificationScheme() {
		return notificationScheme;
	}

	public void setNotificationScheme(RemoteScheme notificationScheme) {
		this.notificationScheme = notificationScheme;
	}

	public RemotePermissionScheme getPermissionScheme() {
		return permissionScheme;
	}

	public void setPermissionScheme(RemotePermissionScheme permissionScheme) {
		this.permissionScheme = permissionScheme;
	}

	public String getProjectUrl() {
		return projectUrl;
	}

	public void setProjectUrl(String projectUrl) {
		this.projectUrl = projectUrl;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
