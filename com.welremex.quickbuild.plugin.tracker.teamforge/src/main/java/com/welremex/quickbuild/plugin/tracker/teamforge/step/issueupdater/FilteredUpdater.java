/*
 * Chooses the artifacts to update by running a search query within the project named in the global
 * tracker setting. The resulting keys go to the base class, which reads and updates each one
 * through its own client.
 */
package com.welremex.quickbuild.plugin.tracker.teamforge.step.issueupdater;

import com.google.common.collect.Sets;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.plugin.tracker.teamforge.client.CTFIssue;
import com.welremex.quickbuild.plugin.tracker.teamforge.client.CollabNetApp;
import com.welremex.quickbuild.plugin.tracker.teamforge.setting.TeamForgeSetting;

import java.util.List;
import java.util.Set;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Update artifacts with specified query", order=40)
public class FilteredUpdater extends AbstractListUpdater {

	private static final long serialVersionUID = 1L;
	
	private String queryString;

	@Editable(name="Query String", order=100, description="Specify the query "
			+ "string which is followed lucene search syntax, see "
			+ "http://lucene.apache.org/core/old_versioned_docs/versions/2_9_1/queryparsersyntax.html"
			+ " for details.")
	@NotEmpty
	@Scriptable
	public String getQueryString() {
		return queryString;
	}

	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}

	@Override
	protected Set<String> getIssueKeys() {
		TeamForgeSetting setting = TeamForgeSetting.get();

		// A separate client is opened here and closed in finally, so it is released even when the
		// search throws.
		CollabNetApp app = CollabNetApp.newInstance();
		try {
			List<CTFIssue> issues = app.findIssues(setting.getProjectId(), getQueryString());
			// The linked set keeps the search result order and drops a key that appears twice.
			Set<String> keys = Sets.newLinkedHashSet();
			for (CTFIssue each : issues)
				keys.add(each.getIssueKey());
			return keys;
		} finally {
			CollabNetApp.closeQuietly(app);
		}
	}
}
