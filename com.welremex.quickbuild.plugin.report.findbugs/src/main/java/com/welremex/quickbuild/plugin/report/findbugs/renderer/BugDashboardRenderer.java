/*
 * A dashboard renderer for this category whose layout is set up by initFromLocal when it is
 * constructed.
 */
package com.welremex.quickbuild.plugin.report.findbugs.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.dashboard.DashboardRenderer;

public class BugDashboardRenderer extends DashboardRenderer {

	private static final long serialVersionUID = 1L;

	public BugDashboardRenderer(ReportCategory category) {
		super(category);
		initFromLocal();
	}
}
