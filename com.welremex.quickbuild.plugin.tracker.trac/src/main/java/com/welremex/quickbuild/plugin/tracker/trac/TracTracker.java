/*
 * Resolves Trac issue references. The URL pattern comes from the current configuration's
 * TracSetting. A matched text is reduced to the number it contains, which becomes the issue key.
 * Issues are then fetched one at a time through a single TracClient created for each fetch.
 */
package com.welremex.quickbuild.plugin.tracker.trac;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.plugin.tracker.core.AbstractIssueTracker;
import com.welremex.quickbuild.plugin.tracker.core.AbstractTrackerPlugin;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.Issue;
import com.welremex.quickbuild.plugin.tracker.core.utils.TrackerHelper;
import com.welremex.quickbuild.plugin.tracker.trac.client.TracClient;
import com.welremex.quickbuild.plugin.tracker.trac.setting.TracSetting;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class TracTracker extends AbstractIssueTracker {
	
	private static final long serialVersionUID = 1L;

	@Override
	public String getIssueUrlPattern() {
		return TracSetting.get(Context.getConfiguration()).getIssueUrlPattern();
	}

	@Override
	public String extractIssueKey(String matched) {
		// The key is the decimal string of the extracted number, or null when no number is found.
		Long id = TrackerHelper.extractLong(matched);
		if (id == null)
			return null;
		return id.toString();
	}
	
	@Override
	protected Class<? extends AbstractTrackerPlugin> getTrackerPluginClass() {
		return TracPlugin.class;
	}

	@Override
	public Map<String, Issue> fetchIssues(Collection<String> keys) {
		// The one-argument form defaults to nullable fetching.
		return fetchIssues(keys, true);
	}

	@Override
	public Map<String, Issue> fetchIssues(Collection<String> keys, boolean nullable) {
		// Null or empty input returns an empty map without creating a client.
		if (keys == null || keys.isEmpty())
			return Collections.emptyMap();
		
		// LinkedHashMap keeps the caller's key order. Entries are stored under the original key,
		// not the extracted number.
		Map<String, Issue> issues = new LinkedHashMap<String, Issue>(); 
		TracClient client = TracClient.newInstance();
		for (String key: keys) {
			// If no number was extracted, or the number exceeds the int range, Integer.valueOf
			// throws NumberFormatException.
			Integer id = Integer.valueOf(extractIssueKey(key));
			// When nullable is true, getNullableIssue is used. Any issue returned as null is then
			// left out of the map by the check below.
			Issue issue = nullable?client.getNullableIssue(id):client.getIssue(id);			
			if (issue != null)
				issues.put(key, issue);
		}
		return issues;
	}
	
}
