/*
 * Gives the core failed-commands renderer a JIRA link for each issue key, formatted by a new
 * JiraTracker.
 */
package com.welremex.quickbuild.plugin.tracker.jira.renderer;

import com.google.common.base.Strings;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.tracker.jira.JiraTracker;

public class FailedCommandsRenderer extends com.welremex.quickbuild.plugin.tracker.core.renderer.FailedCommandsRenderer {

	private static final long serialVersionUID = 1L;

	public FailedCommandsRenderer(ReportCategory category) {
		super(category);
	}

	@Override
	protected String getIssueKeyLink(String issueKey) {
		// The link is formatted before the null/empty check, so formatIssueLink also receives
		// those keys. For them the key itself is returned unchanged.
		String result = new JiraTracker().formatIssueLink(issueKey, issueKey);
		if (Strings.isNullOrEmpty(issueKey)) {
			return issueKey;
		}
		return result;
	}
}
