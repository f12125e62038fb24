/*
 * Ties Bugzilla issues into the issue-category framework. On initialization it loads category
 * metadata from resources beside this class, names the category Bugzilla, and renders issues with
 * a BugzillaRenderer bound to itself.
 */
package com.welremex.quickbuild.plugin.tracker.bugzilla;

import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.tracker.bugzilla.renderer.BugzillaRenderer;
import com.welremex.quickbuild.plugin.tracker.core.IssueCategory;

public class BugzillaCategory extends IssueCategory{
	
	private static final long serialVersionUID = 1L;

	@Override
	protected void onInitialize() {
		super.onInitialize();
		initFromClassResource(BugzillaCategory.class);
	}

	@Override
	protected AbstractRenderer getIssueRenderer() {
		return new BugzillaRenderer(this);
	}

	@Override
	public String getName() {
		return "Bugzilla";
	}

}
