/*
 * Supplies issue keys found in commit messages, reusing the inherited commit-message provider and
 * plugging in JIRA as the tracker; getTracker builds a fresh JiraTracker on every call rather than
 * caching one.
 */
package com.welremex.quickbuild.plugin.tracker.jira.step.issueprovider;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.tracker.core.AbstractIssueTracker;
import com.welremex.quickbuild.plugin.tracker.core.step.issueprovider.AbstractCommitMessageProvider;
import com.welremex.quickbuild.plugin.tracker.jira.JiraTracker;

@Editable(name="Resolved/closed issus found in commit messages", order=10)
public class CommitMessageProvider extends AbstractCommitMessageProvider implements JiraIssueProvider {

	private static final long serialVersionUID = 1L;

	@Override
	protected AbstractIssueTracker getTracker() {
		return new JiraTracker();
	}
	
}
