/*
 * Dashboard holding two modules over the same category, a pie-chart overview and a stats-table
 * summary, both linking to the "By Test" tab.
 */
package com.welremex.quickbuild.plugin.report.xunit.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.dashboard.DashboardModule;
import com.welremex.quickbuild.plugin.report.engine.renderer.dashboard.DashboardRenderer;

public class XUnitDashboardRenderer extends DashboardRenderer {

	private static final long serialVersionUID = 1L;
	
	public XUnitDashboardRenderer(ReportCategory category) {
		super(category);
		// The id is set before onInitialize adds the modules.
		setId("renderDashboard");
		onInitialize();
	}
	
	@Override
	protected void onInitialize() {
		DashboardModule module = new DashboardModule(this);
		module.setRenderer(new XUnitOverviewRenderer(getCategory()));
		module.setToTab("By Test");
		// Titles come from the category name; for example, a category named JUnit gives "JUnit
		// Overview" and "JUnit Summary".
		module.setTitle(getCategory().getName() + " Overview");
		addModule(module);
		
		module = new DashboardModule(this);
		module.setRenderer(new XUnitSummaryRenderer(getCategory()));
		module.setToTab("By Test");
		module.setTitle(getCategory().getName() + " Summary");
		addModule(module);
	}
}
