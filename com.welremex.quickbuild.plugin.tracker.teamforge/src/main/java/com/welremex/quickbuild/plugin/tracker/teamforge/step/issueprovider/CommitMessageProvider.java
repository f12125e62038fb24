/*
 * Artifact provider that takes resolved or closed artifact keys from commit messages through the
 * shared base class.
 */
package com.welremex.quickbuild.plugin.tracker.teamforge.step.issueprovider;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.tracker.core.AbstractIssueTracker;
import com.welremex.quickbuild.plugin.tracker.core.step.issueprovider.AbstractCommitMessageProvider;
import com.welremex.quickbuild.plugin.tracker.teamforge.TeamForgeTracker;

@Editable(name="Resolved/closed artifacts found in commit messages", order=10)
public class CommitMessageProvider extends AbstractCommitMessageProvider implements ArtifactProvider {

	private static final long serialVersionUID = 1L;

	/**
	 * A new tracker is built on each call; this class caches none.
	 */
	@Override
	protected AbstractIssueTracker getTracker() {
		return new TeamForgeTracker();
	}

}
