/*
 * Dashboard renderer for a report category; its setup comes from resources located through this
 * class.
 */
package com.welremex.quickbuild.plugin.report.tap.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.dashboard.DashboardRenderer;

public class TapDashboardRenderer extends DashboardRenderer {

	/**
	 * A fixed serial version keeps serialized instances readable after this class is recompiled.
	 */
	private static final long serialVersionUID = 1L;

	public TapDashboardRenderer(ReportCategory category) {
		super(category);
		// Runs after super(category), on the initialized base.
		initFromClassResource(TapDashboardRenderer.class);
	}

}
