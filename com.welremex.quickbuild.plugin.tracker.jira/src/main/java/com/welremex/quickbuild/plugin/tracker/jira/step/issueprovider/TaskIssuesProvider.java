/*
 * Supplies keys of issues tied to tasks closed in SCM changesets, using the inherited provider
 * logic; getTracker returns a new JiraTracker on each call instead of a shared instance.
 */
package com.welremex.quickbuild.plugin.tracker.jira.step.issueprovider;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.tracker.core.AbstractIssueTracker;
import com.welremex.quickbuild.plugin.tracker.core.step.issueprovider.AbstractSCMTaskIssueProvider;
import com.welremex.quickbuild.plugin.tracker.jira.JiraTracker;

@Editable(name="Issues corresponding to changeset closed tasks", order=40)
public class TaskIssuesProvider extends AbstractSCMTaskIssueProvider implements JiraIssueProvider {

	private static final long serialVersionUID = 1L;

	@Override
	protected AbstractIssueTracker getTracker() {
		return new JiraTracker();
	}
	
}
