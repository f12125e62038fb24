package com.welremex.quickbuild.plugin.tracker.jira;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.plugin.tracker.core.AbstractIssueTracker;
import com.welremex.quickbuild.plugin.tracker.core.AbstractTrackerPlugin;
import com.welremex.quickbuild.plugin.tracker.core.TrackerException;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.Issue;
import com.welremex.quickbuild.plugin.tracker.core.utils.StringHelper;
import com.welremex.quickbuild.plugin.tracker.jira.client.JiraClient;
import com.welremex.quickbuild.plugin.tracker.jira.setting.JiraSetting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.swift.common.soap.jira.RemoteIssue;
import org.swift.common.soap.jira.RemoteIssueType;
import org.swift.common.soap.jira.RemotePermissionException;
import org.swift.common.soap.jira.RemotePriority;
import org.swift.common.soap.jira.RemoteResolution;
import org.swift.common.soap.jira.RemoteStatus;

public class JiraTracker extends AbstractIssueTracker {

	private static final long serialVersionUID = 1L;

	@Override
	protected Class<? extends AbstractTrackerPlugin> getTrackerPluginClass() {
		return JiraPlugin.class;
	}

	@Override
	public String getIssueUrlPattern() {
		JiraSetting setting = JiraSetting.get(Context.getConfiguration());
		return StringHelper.normalizeUrl(setting.getHost()) + "/browse/$KEY";
	}

	/**
	 * The setting's pattern with a word boundary added before and after, as the setting says.
	 */
	@Override
	public Pattern getIssuePattern() {
		return Pattern.compile("\\b" + getSetting(Context.getConfiguration()).getIssuePattern() + "\\b");
	}

	@Override
	public Map<String, Issue> fetchIssues(Collection<String> keys) {
		if (keys == null || keys.isEmpty())
			return new LinkedHashMap<String, Issue>();
		JiraClient client = JiraClient.newInstance();
		try {
			return fetchIssues(client, new ArrayList<String>(keys), client.getPriorities(), 
					client.getStatuses(), client.getResolutions(), client.getIssueTypes());
		} finally {
			JiraClient.closeQuietly(client);
		}
	}

	/**
	 * Fetches the issues through an open client. Ids of priority, status, resolution and type are
	 * replaced by names where the lookups (which may be null) know them. Keys the server does not
	 * know are left out.
	 */
	public Map<String, Issue> fetchIssues(JiraClient client, List<String> keys, RemotePriority[] priorities, 
			RemoteStatus[] statuses, RemoteResolution[] resolutions, RemoteIssueType[] types) {
		Map<String, Issue> issues = new LinkedHashMap<String, Issue>();
		for (String each: keys) {
			RemoteIssue remoteIssue;
			try {
				remoteIssue = client.getIssue(each);
			} catch (TrackerException e) {
				// JIRA answers an unknown key (or one the user may not see) with a permission fault.
				if (e.getCause() instanceof RemotePermissionException)
					continue;
				throw e;
			}
			if (remoteIssue != null)
				issues.put(each, JiraIssue.of(remoteIssue, statuses, priorities, resolutions, types));
		}
		return issues;
	}
}
