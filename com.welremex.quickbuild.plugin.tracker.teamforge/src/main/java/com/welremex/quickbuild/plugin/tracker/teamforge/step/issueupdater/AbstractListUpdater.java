/*
 * Base for updaters that work on a known set of issue keys. It opens one tracker client before the
 * update run, sends every issue read and write through it, and closes it after the run.
 */
package com.welremex.quickbuild.plugin.tracker.teamforge.step.issueupdater;

import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.Issue;
import com.welremex.quickbuild.plugin.tracker.core.step.issueupdater.AbstractIssueListUpdater;
import com.welremex.quickbuild.plugin.tracker.teamforge.client.CollabNetApp;

import java.util.Map;

public abstract class AbstractListUpdater extends AbstractIssueListUpdater implements ArtifactUpdater {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Set in onBeforeUpdate and closed in onAfterUpdate, so getIssue and updateIssue must only be
	 * called between those two calls.
	 */
	private transient CollabNetApp app;

	@Override
	protected void onBeforeUpdate() {
		app = CollabNetApp.newInstance();
	}

	@Override
	protected void onAfterUpdate() {
		CollabNetApp.closeQuietly(app);
	}

	@Override
	protected Issue getIssue(String key) {
		return app.getIssue(key);
	}

	@Override
	protected void updateIssue(String key, Map<String, String> attributes) {
		app.updateIssue(key, attributes);
	}

}
