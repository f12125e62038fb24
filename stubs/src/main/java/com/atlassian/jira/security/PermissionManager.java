package com.atlassian.jira.security;

/*
 * Stand-in for PermissionManager of the JIRA host API: the issue tracker that the JIRA add-on runs
 * inside, which cannot be had here and is not rebuilt. Plain type with only the members the
 * add-on calls, so its code compiles and runs under a small host harness.
 */
public interface PermissionManager {

	/** A global permission such as Permissions.ADMINISTER. */
	boolean hasPermission(int permissionId, com.atlassian.crowd.embedded.api.User user);

	boolean hasPermission(int permissionId, com.atlassian.jira.issue.Issue issue, com.atlassian.crowd.embedded.api.User user);

	boolean hasPermission(int permissionId, com.atlassian.jira.project.Project project, com.atlassian.crowd.embedded.api.User user);
}
