/*
 * Collects the issue keys mentioned in the comments of changesets made since the previous
 * successful build, so the list-based JIRA updater can process them.
 */
package com.welremex.quickbuild.plugin.tracker.jira.step.issueupdater;

import com.google.common.collect.Sets;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.tracker.core.utils.TrackerHelper;
import com.welremex.quickbuild.plugin.tracker.jira.JiraTracker;
import com.welremex.quickbuild.repositorysupport.BuildChangeset;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

@Editable(name="Update issues mentioned in commit messages", order=40)
public class CommitMessageUpdater extends AbstractIssueListUpdater 
		implements JiraIssueUpdater {

	private static final long serialVersionUID = 1L;

	@Override
	protected Set<String> getIssueKeys() {
		Build build = Context.getBuild();
		List<BuildChangeset> changes = TrackerHelper.
				getChangesSincePreviousSuccessful(build);
		Logger logger = Context.getLogger();
		// Nothing has changed since the last successful build, so no issues are touched.
		if (changes.isEmpty()) {
			logger.info("No changes found since previous successful build");
			return Collections.emptySet();
		}
		
		JiraTracker tracker = new JiraTracker();
		// The hash set drops keys mentioned in several commits but keeps no order; for example,
		// two commits naming TST-1 yield one key.
		Set<String> keys = Sets.newHashSet();
		for (BuildChangeset each:changes) {
			keys.addAll(tracker.extractIssueKeys(each.getComment()));
		}
		
		return keys;		
	}
}
