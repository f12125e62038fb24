/*
 * Defines the TeamForge issue category: a fixed name, an order value of 350 and a
 * TeamForgeRenderer built around this category.
 */
package com.welremex.quickbuild.plugin.tracker.teamforge;

import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.tracker.core.IssueCategory;
import com.welremex.quickbuild.plugin.tracker.teamforge.renderer.TeamForgeRenderer;

public class TeamForgeCategory extends IssueCategory {

	private static final long serialVersionUID = 1L;
	
	public TeamForgeCategory() {
		setOrder(350);
	}
	
	@Override
	protected AbstractRenderer getIssueRenderer() {
		// A new renderer is built on each call.
		return new TeamForgeRenderer(this);
	}

	@Override
	public String getName() {
		return "TeamForge";
	}

}
