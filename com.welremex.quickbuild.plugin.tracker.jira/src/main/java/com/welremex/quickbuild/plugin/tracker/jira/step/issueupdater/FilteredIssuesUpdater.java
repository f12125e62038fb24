/*
 * Takes the issue keys to update from a saved JIRA filter chosen by name, and lists the saved
 * filters as the choices for that property. Both lookups open their own short-lived client and
 * close it in a finally block, apart from the shared client the base class holds during updates.
 */
package com.welremex.quickbuild.plugin.tracker.jira.step.issueupdater;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ExpressionProvider;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.plugin.tracker.jira.client.JiraClient;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.hibernate.validator.constraints.NotEmpty;
import org.swift.common.soap.jira.RemoteFilter;
import org.swift.common.soap.jira.RemoteIssue;

@Editable(name="Update issues filtered by specified JIRA filter", order=20)
public class FilteredIssuesUpdater extends AbstractIssueListUpdater {

	private static final long serialVersionUID = 1L;
	
	private String filter;

	@Editable(name="Filter", order=100)
	@ExpressionProvider("getSavedFilters")
	@NotEmpty
	@Scriptable
	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	@Override
	protected Set<String> getIssueKeys() {
		// A client of its own, so collecting keys does not depend on onBeforeUpdate having run.
		JiraClient client = JiraClient.newInstance();
		try {
			RemoteIssue[] issues = client.getIssuesFromFilter(getFilter());
			// A filter with no matches yields an empty set rather than null.
			if (issues == null || issues.length == 0) {
				Context.getLogger().info("No issues found! Filter: '" 
						+ getFilter() + "'.");
				return Collections.emptySet();
			}
			
			// The linked set keeps the filter's result order while dropping repeated keys.
			Set<String> keys = new LinkedHashSet<String>(issues.length);
			for (RemoteIssue each:issues)
				keys.add(each.getKey());
			return keys;
		} finally {
			JiraClient.closeQuietly(client);
		}
	}
	
	/**
	 * Filter names serve as both label and value, so two filters with the same name appear once.
	 */
	private static Map<String, String> getSavedFilters() {
		JiraClient client = JiraClient.newInstance();
		try {
			RemoteFilter[] filters = client.getSavedFilters();
			Map<String, String> map = new LinkedHashMap<>();
			for (RemoteFilter f:filters) 
				map.put(f.getName(), f.getName());
			 return map; 
		} finally {
			JiraClient.closeQuietly(client);
		}
	}

}
