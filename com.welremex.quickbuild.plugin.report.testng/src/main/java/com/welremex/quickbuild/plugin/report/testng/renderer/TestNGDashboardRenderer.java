/*
 * Dashboard renderer whose setup comes entirely from its class resource, applied after the base
 * dashboard constructor runs.
 */
package com.welremex.quickbuild.plugin.report.testng.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.dashboard.DashboardRenderer;

public class TestNGDashboardRenderer extends DashboardRenderer {
	private static final long serialVersionUID = 1L;

	public TestNGDashboardRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(TestNGDashboardRenderer.class);
	}

}
