/*
 * Dashboard renderer for a PMD report category. Once the DashboardRenderer constructor has run, it
 * calls initFromClassResource with PMDDashboardRenderer.class, so that class serves as the
 * resource source.
 */
package com.welremex.quickbuild.plugin.report.pmd.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.dashboard.DashboardRenderer;

public class PMDDashboardRenderer extends DashboardRenderer {

	private static final long serialVersionUID = 1L;

	public PMDDashboardRenderer(ReportCategory category) {
		super(category);
		this.initFromClassResource(PMDDashboardRenderer.class);
	}

}
