/*
 * Connects the tracker framework to a Bugzilla server. Issue links are built from the configured
 * host, keys are reduced to numeric ids, and issues are fetched through a new BugzillaClient that
 * logs in before each batch request.
 */
package com.welremex.quickbuild.plugin.tracker.bugzilla;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.plugin.tracker.bugzilla.client.BugzillaClient;
import com.welremex.quickbuild.plugin.tracker.bugzilla.setting.BugzillaSetting;
import com.welremex.quickbuild.plugin.tracker.core.AbstractIssueTracker;
import com.welremex.quickbuild.plugin.tracker.core.AbstractTrackerPlugin;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.Issue;
import com.welremex.quickbuild.plugin.tracker.core.utils.StringHelper;
import com.welremex.quickbuild.plugin.tracker.core.utils.TrackerHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class BugzillaTracker extends AbstractIssueTracker {
	
	private static final long serialVersionUID = 1L;

	@Override
	protected Class<? extends AbstractTrackerPlugin> getTrackerPluginClass() {
		return BugzillaPlugin.class;
	}

	@Override
	public String getIssueUrlPattern() {
        BugzillaSetting setting = BugzillaSetting.get(Context.getConfiguration());
        // $KEY stays in the pattern for the caller to fill with an issue key, after the normalized
        // host and /show_bug.cgi?id=.
        return StringHelper.normalizeUrl(setting.getHost()) + "/show_bug.cgi?id=$KEY";
	}

	@Override
	public String extractIssueKey(String matched) {
		// The key is the number TrackerHelper pulls from the matched text, rewritten with
		// Long.toString; text with no number gives null.
		Long id = TrackerHelper.extractLong(matched);
		if (id == null)
			return null;
		return id.toString();
	}

	@Override
	public Map<String, Issue> fetchIssues(Collection<String> issueKeys) {
		// A null or empty key set returns an empty map without creating a client or contacting the
		// server.
		if (issueKeys != null && !issueKeys.isEmpty()) {
			BugzillaClient client = BugzillaClient.newInstance();
			client.login();
			return client.getIssues(issueKeys.toArray(new String[issueKeys.size()]));
		} else {
			return Collections.emptyMap();
		}
	}

}
