package com.welremex.quickbuild.plugin.tracker.jira;

import org.apache.commons.lang.StringUtils;

public class JiraHelper {

	/**
	 * Whether the issue key belongs to the project, judged by the part before the last '-'
	 * (case insensitive), e.g. "ABC-12" is in project "ABC".
	 */
	public static boolean isIssueInProject(String issueKey, String projectKey) {
		if (StringUtils.isBlank(issueKey) || StringUtils.isBlank(projectKey))
			return false;
		int index = issueKey.lastIndexOf('-');
		if (index <= 0)
			return false;
		return issueKey.substring(0, index).trim().equalsIgnoreCase(projectKey.trim());
	}
}
