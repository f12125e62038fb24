/*
 * Supplies issue keys gathered by earlier update-issue steps, reusing the inherited provider
 * logic; its only own code is getPluginClass, which names JiraPlugin as the plugin class that
 * logic works with.
 */
package com.welremex.quickbuild.plugin.tracker.jira.step.issueprovider;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.tracker.core.AbstractTrackerPlugin;
import com.welremex.quickbuild.plugin.tracker.core.step.issueprovider.AbstractEncounteredIssueProvider;
import com.welremex.quickbuild.plugin.tracker.jira.JiraPlugin;

@Editable(name="Resoved/closed issues in previous update issue steps", order=15)
public class EncounteredIssuesProvider extends AbstractEncounteredIssueProvider implements JiraIssueProvider {

	private static final long serialVersionUID = 1L;

	@Override
	protected Class<? extends AbstractTrackerPlugin> getPluginClass() {
		return JiraPlugin.class;
	}

}
