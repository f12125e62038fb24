/*
 * Supplies issue keys by running the configured JQL query through a JiraClient that is opened on
 * each call and closed in finally, even when the query throws.
 */
package com.welremex.quickbuild.plugin.tracker.jira.step.issueprovider;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.plugin.tracker.jira.client.JiraClient;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.validator.constraints.NotEmpty;
import org.swift.common.soap.jira.RemoteIssue;

@Editable(name="Issues filtered by specified JQL", order=30)
public class JqlIssuesProvider implements JiraIssueProvider {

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
	public Set<String> getIssueKeys() {
		JiraClient client = JiraClient.newInstance();
		try {
			RemoteIssue[] issues = client.getIssuesFromJql(getJql());
			// A null or empty result is logged together with the query and mapped to an empty set
			// rather than null.
			if (issues == null || issues.length == 0) {
				Context.getLogger().info("No issues found! JQL: [" + getJql() + "].");
				return Collections.emptySet();
			} else {
				// Keys go into a HashSet, so duplicates merge and the server's order is not kept.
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
