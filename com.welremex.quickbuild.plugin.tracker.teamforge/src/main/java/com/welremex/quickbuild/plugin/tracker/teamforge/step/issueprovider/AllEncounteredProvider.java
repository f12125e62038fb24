/*
 * Artifact provider choice that reuses the shared logic for issues found in earlier steps and
 * binds it to this plugin through its plugin class.
 */
package com.welremex.quickbuild.plugin.tracker.teamforge.step.issueprovider;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.tracker.core.AbstractTrackerPlugin;
import com.welremex.quickbuild.plugin.tracker.core.step.issueprovider.AbstractEncounteredIssueProvider;
import com.welremex.quickbuild.plugin.tracker.teamforge.CTFPlugin;

@Editable(name="Resoved/closed artifacts found in previous steps", order=15)
public class AllEncounteredProvider extends AbstractEncounteredIssueProvider implements ArtifactProvider {

	private static final long serialVersionUID = 1L;

	/**
	 * Tells the inherited logic which plugin's issues to collect.
	 */
	@Override
	protected Class<? extends AbstractTrackerPlugin> getPluginClass() {
		return CTFPlugin.class;
	}

}
