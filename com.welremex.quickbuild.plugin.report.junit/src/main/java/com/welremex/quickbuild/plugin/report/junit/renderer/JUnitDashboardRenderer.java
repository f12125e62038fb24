/*
 * Dashboard renderer for the category whose settings are read from the class resource tied to
 * JUnitDashboardRenderer, right after the base constructor runs.
 */
package com.welremex.quickbuild.plugin.report.junit.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.dashboard.DashboardRenderer;

public class JUnitDashboardRenderer extends DashboardRenderer {
	
	private static final long serialVersionUID = 1L;

	public JUnitDashboardRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(JUnitDashboardRenderer.class);
	}
}
