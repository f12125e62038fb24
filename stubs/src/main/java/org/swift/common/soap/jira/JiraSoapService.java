/*
 * Every call declares only java.rmi.RemoteException, whereas the Axis-generated interface also
 * lists JIRA fault classes such as RemoteAuthenticationException; because those faults extend
 * java.rmi.RemoteException here, callers that catch them still compile.
 */
package org.swift.common.soap.jira;

/*
 * Stand-in for the Axis-generated JIRA SOAP v2 service interface (org.swift.common.soap.jira),
 * which is not on Maven Central. Holds only the operations the JIRA tracker plugin calls; the locator answers
 * them from an in-memory JIRA (InMemoryJiraSoapService).
 */
public interface JiraSoapService extends java.rmi.Remote {

	String login(String user, String password) throws java.rmi.RemoteException;

	boolean logout(String token) throws java.rmi.RemoteException;

	RemoteProject[] getProjectsNoSchemes(String token) throws java.rmi.RemoteException;

	RemoteProject getProjectById(String token, long id) throws java.rmi.RemoteException;

	RemoteProject getProjectByKey(String token, String projectKey) throws java.rmi.RemoteException;

	RemoteProject createProjectFromObject(String token, RemoteProject project) throws java.rmi.RemoteException;

	void deleteProject(String token, String projectKey) throws java.rmi.RemoteException;

	RemoteIssue getIssue(String token, String issueKey) throws java.rmi.RemoteException;

	RemoteIssue createIssue(String token, RemoteIssue issue) throws java.rmi.RemoteException;

	RemoteIssue updateIssue(String token, String issueKey, RemoteFieldValue[] values) throws java.rmi.RemoteException;

	RemoteFilter[] getSavedFilters(String token) throws java.rmi.RemoteException;

	RemoteIssue[] getIssuesFromFilter(String token, String filterId) throws java.rmi.RemoteException;

	RemoteIssue[] getIssuesFromJqlSearch(String token, String jql, int maxResults) throws java.rmi.RemoteException;

	RemoteField[] getCustomFields(String token) throws java.rmi.RemoteException;

	RemoteComponent[] getComponents(String token, String projectKey) throws java.rmi.RemoteException;

	RemoteVersion[] getVersions(String token, String projectKey) throws java.rmi.RemoteException;

	RemoteVersion addVersion(String token, String projectKey, RemoteVersion version) throws java.rmi.RemoteException;

	void releaseVersion(String token, String projectKey, RemoteVersion version) throws java.rmi.RemoteException;

	void archiveVersion(String token, String projectKey, String versionName, boolean archive) throws java.rmi.RemoteException;

	void addComment(String token, String issueKey, RemoteComment comment) throws java.rmi.RemoteException;

	RemoteWorklog addWorklogAndAutoAdjustRemainingEstimate(String token, String issueKey, RemoteWorklog worklog) throws java.rmi.RemoteException;

	RemoteIssue progressWorkflowAction(String token, String issueKey, String actionId, RemoteFieldValue[] values) throws java.rmi.RemoteException;

	RemoteNamedObject[] getAvailableActions(String token, String issueKey) throws java.rmi.RemoteException;

	RemoteIssueType[] getIssueTypes(String token) throws java.rmi.RemoteException;

	RemoteIssueType[] getSubTaskIssueTypes(String token) throws java.rmi.RemoteException;

	RemoteIssueType[] getIssueTypesForProject(String token, String projectId) throws java.rmi.RemoteException;

	RemoteIssueType[] getSubTaskIssueTypesForProject(String token, String projectId) throws java.rmi.RemoteException;

	RemotePriority[] getPriorities(String token) throws java.rmi.RemoteException;

	RemoteResolution[] getResolutions(String token) throws java.rmi.RemoteException;

	RemoteStatus[] getStatuses(String token) throws java.rmi.RemoteException;

	RemoteUser getUser(String token, String userName) throws java.rmi.RemoteException;

	RemoteScheme[] getSecuritySchemes(String token) throws java.rmi.RemoteException;

	RemoteScheme[] getNotificationSchemes(String token) throws java.rmi.RemoteException;

	RemotePermissionScheme[] getPermissionSchemes(String token) throws java.rmi.RemoteException;
}
