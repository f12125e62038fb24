/*
 * Dashboard renderer for one report category, set up by initFromClassResource keyed to
 * MBDashboardRenderer.class.
 */
package com.welremex.quickbuild.plugin.report.mbunit.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.dashboard.DashboardRenderer;

public class MBDashboardRenderer extends DashboardRenderer {

	private static final long serialVersionUID = 1L;

	public MBDashboardRenderer(ReportCategory category) {
		super(category);
		// Runs after the parent has taken the category and uses this subclass, not
		// DashboardRenderer, as the resource key.
		initFromClassResource(MBDashboardRenderer.class);
	}

}
