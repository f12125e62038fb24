package com.welremex.quickbuild.plugin.report.checkstyle.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.dashboard.DashboardRenderer;

public class CheckStyleDashboardRenderer extends DashboardRenderer {
	private static final long serialVersionUID = 1L;

	public CheckStyleDashboardRenderer(ReportCategory category) {
		super(category);
		// Dashboard layout is read from resources next to this class.
		initFromClassResource(CheckStyleDashboardRenderer.class);
	}
}
