/*
 * Supplies issue keys from a saved JIRA filter chosen by name. getSavedFilters lists the saved
 * filters for the editor's choice list, and getIssueKeys runs the configured filter. Each opens
 * its own JiraClient and closes it in finally, so a failed remote call still releases the client.
 */
package com.welremex.quickbuild.plugin.tracker.jira.step.issueprovider;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ExpressionProvider;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.plugin.tracker.jira.client.JiraClient;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.hibernate.validator.constraints.NotEmpty;
import org.swift.common.soap.jira.RemoteFilter;
import org.swift.common.soap.jira.RemoteIssue;

@Editable(name="Issues filtered by specified JIRA filter", order=20)
public class FilteredIssuesProvider implements JiraIssueProvider {

	private static final long serialVersionUID = 1L;

	private String filter;
	
	@Editable(name="Filter", order=1000)
	@ExpressionProvider("getSavedFilters")
	@NotEmpty
	@Scriptable
	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	@SuppressWarnings("unused")
	private static Map<String, String> getSavedFilters() {
		JiraClient client = JiraClient.newInstance();
		try {
			RemoteFilter[] filters = client.getSavedFilters();
			Map<String, String> map = new LinkedHashMap<String, String>();
			for (RemoteFilter each: filters) 
				map.put(each.getName(), each.getName());
			return map;
		} finally {
			JiraClient.closeQuietly(client);
		}
	}
	
	@Override
	public Set<String> getIssueKeys() {
		JiraClient client = JiraClient.newInstance();
		try {
			RemoteIssue[] issues = client.getIssuesFromFilter(getFilter());
			// A null or empty result is logged and mapped to an empty set, so callers never get
			// null.
			if (issues == null || issues.length == 0) {
				Context.getLogger().info("No issues found! Filter: '" + getFilter() + "'.");
				return Collections.emptySet();
			} else {
				// The set merges duplicate keys and keeps no order.
				Set<String> keys = new HashSet<String>();
				for (RemoteIssue each: issues)
					keys.add(each.getKey());
				return keys;
			}
		} finally {
			JiraClient.closeQuietly(client);
		}
	}

}
