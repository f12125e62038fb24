/*
 * Joins matched issue references to a Redmine server. The issue URL is the configured host
 * followed by /issues/$KEY. A matched reference is reduced to its number, and fetchIssues asks the
 * client for one issue per reference.
 */
package com.welremex.quickbuild.plugin.tracker.redmine;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.plugin.tracker.core.AbstractIssueTracker;
import com.welremex.quickbuild.plugin.tracker.core.AbstractTrackerPlugin;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.Issue;
import com.welremex.quickbuild.plugin.tracker.core.utils.StringHelper;
import com.welremex.quickbuild.plugin.tracker.core.utils.TrackerHelper;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class RedmineTracker extends AbstractIssueTracker {

	private static final long serialVersionUID = 1L;

	@Override
	protected Class<? extends AbstractTrackerPlugin> getTrackerPluginClass() {
		return RedminePlugin.class;
	}

	@Override
	public String getIssueUrlPattern() {
		RedmineSetting setting = RedmineSetting.get(Context.getConfiguration());
		return StringHelper.normalizeUrl(setting.getHost()) + "/issues/$KEY";
	}

	@Override
	public String extractIssueKey(String matched) {
		// "#12" and "bug:12" both give the key "12".
		Long id = TrackerHelper.extractLong(matched);
		// When the match holds no number there is no key, and fetchIssues skips that match.
		if (id == null)
			return null;
		return id.toString();
	}

	/**
	 * Issues the server does not know (404) are left out of the result.
	 */
	@Override
	public Map<String, Issue> fetchIssues(Collection<String> issueKeys) {
		// The result is kept in input order and keyed by the text as it was matched, so "#12" maps
		// to issue 12.
		Map<String, Issue> issues = new LinkedHashMap<String, Issue>();
		if (issueKeys == null || issueKeys.isEmpty())
			return issues;
		RedmineCli cli = RedmineCli.newInstance();
		for (String each: issueKeys) {
			String key = extractIssueKey(each);
			if (key == null)
				continue;
			// Each key costs one request to the server, and nothing is cached between calls.
			Issue issue = cli.getIssue(key);
			if (issue != null)
				issues.put(each, issue);
		}
		return issues;
	}

}
