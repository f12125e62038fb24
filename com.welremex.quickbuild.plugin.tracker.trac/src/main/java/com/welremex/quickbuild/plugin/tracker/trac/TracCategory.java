/*
 * Registers the Trac issue category. After the inherited setup, it adds a renderer titled
 * "Unprocessed Commands" and supplies a Trac-specific renderer for the issues themselves.
 */
package com.welremex.quickbuild.plugin.tracker.trac;

import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.tracker.core.IssueCategory;
import com.welremex.quickbuild.plugin.tracker.trac.renderer.FailedCommandsRenderer;
import com.welremex.quickbuild.plugin.tracker.trac.renderer.TracRenderer;

public class TracCategory extends IssueCategory {

	private static final long serialVersionUID = 1L;

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		// The failed-commands renderer is added only after the inherited initialization has
		// finished.
		AbstractRenderer r = new FailedCommandsRenderer(this);
		r.setTitle("Unprocessed Commands");
		addRenderer(r);
	}
	
	@Override
	protected AbstractRenderer getIssueRenderer() {
		return new TracRenderer(this);
	}
	
	@Override
	public String getName() {
		return "Trac";
	}
	
}
