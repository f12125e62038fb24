/*
 * The JIRA issue category: besides what IssueCategory sets up, it adds a renderer titled
 * "Unprocessed Commands" for failed commit commands, and it renders issues with JiraRenderer.
 */
package com.welremex.quickbuild.plugin.tracker.jira;

import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.tracker.core.IssueCategory;
import com.welremex.quickbuild.plugin.tracker.jira.renderer.FailedCommandsRenderer;
import com.welremex.quickbuild.plugin.tracker.jira.renderer.JiraRenderer;

public class JiraCategory extends IssueCategory {

	private static final long serialVersionUID = 1L;

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		AbstractRenderer r = new FailedCommandsRenderer(this);
		r.setTitle("Unprocessed Commands");
		addRenderer(r);
	}
	
	@Override
	protected AbstractRenderer getIssueRenderer() {
		return new JiraRenderer(this);
	}
	
	@Override
	public String getName() {
		return "JIRA";
	}
	
}
