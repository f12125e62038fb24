/*
 * Takes the issue keys to update from a JQL query run against JIRA when keys are collected, using
 * a client that is opened and closed around that single query.
 */
package com.welremex.quickbuild.plugin.tracker.jira.step.issueupdater;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.plugin.tracker.jira.client.JiraClient;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.hibernate.validator.constraints.NotEmpty;
import org.swift.common.soap.jira.RemoteIssue;

@Editable(name="Update issues filtered by JQL", order=30)
public class JqlUpdater extends AbstractIssueListUpdater {
	
	private static final long serialVersionUID = 1L;

	private String jql;
	
	@Editable(name="JQL", order=100, description="The JQL to be executed")
	@NotEmpty
	@Scriptable
	public String getJql() {
		return jql;
	}

	public void setJql(String jql) {
		this.jql = jql;
	}

	@Override
	protected Set<String> getIssueKeys() {
		JiraClient client = JiraClient.newInstance();
		try {
			RemoteIssue[] issues = client.getIssuesFromJql(getJql());
			// A query with no matches yields an empty set, logged together with the JQL text.
			if (issues == null || issues.length == 0) {
				Context.getLogger().info("No issues found! JQL: [" + getJql() 
						+ "].");
				return Collections.emptySet();
			}
			
			// Keeps the result order and drops repeated keys.
			Set<String> keys = new LinkedHashSet<String>(issues.length);
			for (RemoteIssue each:issues)
				keys.add(each.getKey());
			return keys;
		} finally {
			JiraClient.closeQuietly(client);
		}
	}

}
