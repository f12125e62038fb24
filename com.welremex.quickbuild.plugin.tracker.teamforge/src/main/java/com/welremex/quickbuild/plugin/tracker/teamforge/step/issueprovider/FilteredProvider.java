/*
 * Artifact provider that runs a search query against the configured project and returns the keys
 * of matching artifacts. Each call opens its own client, collects the keys, and closes the client
 * in a finally block.
 */
package com.welremex.quickbuild.plugin.tracker.teamforge.step.issueprovider;

import com.google.common.collect.Sets;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.plugin.tracker.teamforge.client.CTFIssue;
import com.welremex.quickbuild.plugin.tracker.teamforge.client.CollabNetApp;
import com.welremex.quickbuild.plugin.tracker.teamforge.setting.TeamForgeSetting;

import java.util.List;
import java.util.Set;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Artifacts filtered by specified query string", order=20)
public class FilteredProvider implements ArtifactProvider {

	private static final long serialVersionUID = 1L;

	private String queryString;

	/**
	 * Required and passed unchanged to the search; its syntax follows the search engine's query
	 * language.
	 */
	@Editable(name="Query String", order=100, 
			description="Specify the query string which is followed lucene search syntax, see "
					+ "http://lucene.apache.org/java/2_3_2/queryparsersyntax.html for details.")
	@NotEmpty
	@Scriptable
	public String getQueryString() {
		return queryString;
	}

	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}

	@Override
	public Set<String> getIssueKeys() {
		// The setting is read fresh on each call, so a changed project id takes effect on the next
		// lookup.
		TeamForgeSetting setting = TeamForgeSetting.get();
		
		CollabNetApp app = CollabNetApp.newInstance();
		try {
			List<CTFIssue> issues = app.findIssues(setting.getProjectId(), getQueryString());
			// A linked set drops duplicate keys and keeps the order in which the search returned
			// them.
			Set<String> keys = Sets.newLinkedHashSet();
			for (CTFIssue each: issues) {
				keys.add(each.getIssueKey());
			}
			return keys;
		} finally {
			// The client is closed whether the search succeeds or throws.
			CollabNetApp.closeQuietly(app);
		}
	}

}
