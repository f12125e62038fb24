/*
 * Looks up TeamForge issues by key and builds links to them. fetchIssues opens a client from the
 * stored configuration, asks it for each key in turn and closes the client in a finally block.
 * getIssueUrlPattern needs a saved TeamForge setting and joins its normalized host with a fixed
 * path.
 */
package com.welremex.quickbuild.plugin.tracker.teamforge;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.welremex.quickbuild.plugin.tracker.core.AbstractIssueTracker;
import com.welremex.quickbuild.plugin.tracker.core.AbstractTrackerPlugin;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.Issue;
import com.welremex.quickbuild.plugin.tracker.core.utils.StringHelper;
import com.welremex.quickbuild.plugin.tracker.teamforge.client.CTFIssue;
import com.welremex.quickbuild.plugin.tracker.teamforge.client.CollabNetApp;
import com.welremex.quickbuild.plugin.tracker.teamforge.setting.TeamForgeSetting;

import java.util.Collection;
import java.util.Map;

public class TeamForgeTracker extends AbstractIssueTracker {

	private static final long serialVersionUID = 1L;

	@Override
	public Map<String, Issue> fetchIssues(Collection<String> issueKeys) {
		// One client serves the whole batch, so all keys share a single session.
		CollabNetApp app = CollabNetApp.newInstance();
		try {
			// A linked map keeps results in the order the keys were given; a key passed twice is
			// fetched twice and stored once.
			Map<String, Issue> result = Maps.newLinkedHashMap();
			for (String issueKey: issueKeys) {
				CTFIssue issue = app.getIssue(issueKey);
				// Keys the server does not know are left out.
				if (issue != null)
					result.put(issueKey, issue);
			}
			return result;
		} finally {
			CollabNetApp.closeQuietly(app);
		}
	}
	
	@Override
	protected Class<? extends AbstractTrackerPlugin> getTrackerPluginClass() {
		return CTFPlugin.class;
	}

	public String getIssueUrlPattern() {
		TeamForgeSetting setting = TeamForgeSetting.get();
		// With no TeamForge setting saved, this throws NullPointerException instead of returning a
		// pattern.
		Preconditions.checkNotNull(setting);
		// The literal token $KEY stays in the string; for host h the pattern is normalizeUrl(h)
		// followed by "/sf/go/$KEY".
		return StringHelper.normalizeUrl(setting.getHost()) + "/sf/go/$KEY";
	}
}
