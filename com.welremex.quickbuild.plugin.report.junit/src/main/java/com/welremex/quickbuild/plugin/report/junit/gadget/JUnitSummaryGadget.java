/*
 * Builds the JUnit summary gadget by placing a JUnitSummaryRenderer inside a dashboard with one
 * module, using the same layout as the overview gadget. Both the dashboard and the inner renderer
 * take their category from getCategory.
 */
package com.welremex.quickbuild.plugin.report.junit.gadget;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.dashboard.DashboardModule;
import com.welremex.quickbuild.plugin.report.engine.renderer.dashboard.DashboardRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.ReportBuildGadget;
import com.welremex.quickbuild.plugin.report.junit.JUnitPlugin;
import com.welremex.quickbuild.plugin.report.junit.renderer.JUnitSummaryRenderer;

@Editable(name="JUnit Summary", category="Unit Test Reports")
public class JUnitSummaryGadget extends ReportBuildGadget {

	private static final long serialVersionUID = 1L;

	/**
	 * Wraps the summary renderer in a dashboard with a single module. That module points to the
	 * tab named "By Test".
	 */
	@Override
	protected AbstractRenderer createRenderer() {
		ReportCategory category = getCategory();
		DashboardRenderer r = new DashboardRenderer(category);
		
		DashboardModule module = new DashboardModule(r);
		module.setToTab("By Test");
		// The inner renderer shares the dashboard's category, since both come from the single
		// getCategory call above.
		module.setRenderer(new JUnitSummaryRenderer(category));
		r.addModule(module);
		
		return r;
	}

	/**
	 * Each call asks ReportHelper for the JUnit plugin's category, and a subclass may override it.
	 */
	protected ReportCategory getCategory() {
		return ReportHelper.getCategory(JUnitPlugin.class);
	}
	
}
