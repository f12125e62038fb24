/*
 * A dashboard renderer configured only through initFromClassResource with MSTestDashboardRenderer;
 * nothing else is changed from DashboardRenderer.
 */
package com.welremex.quickbuild.plugin.report.mstest.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.dashboard.DashboardRenderer;

public class MSTestDashboardRenderer extends DashboardRenderer {

	private static final long serialVersionUID = 1L;

	public MSTestDashboardRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(MSTestDashboardRenderer.class);
	}

}
