/*
 * Gadget that shows this plugin's summary for a build. createRenderer builds a dashboard with a
 * single module holding an MBSummaryRenderer and pointing to the "By Tests" tab. The layout
 * matches the overview gadget and differs only in the inner renderer.
 */
package com.welremex.quickbuild.plugin.report.mbunit.gadget;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.dashboard.DashboardModule;
import com.welremex.quickbuild.plugin.report.engine.renderer.dashboard.DashboardRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.ReportBuildGadget;
import com.welremex.quickbuild.plugin.report.mbunit.MBUnitPlugin;
import com.welremex.quickbuild.plugin.report.mbunit.renderer.MBSummaryRenderer;

@Editable(name="MBUnit Summary", category = "Unit Test Reports")
public class MBSummaryGadget extends ReportBuildGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected AbstractRenderer createRenderer() {
		ReportCategory category = ReportHelper.getCategory(MBUnitPlugin.class);
		DashboardRenderer r = new DashboardRenderer(category);
		// The module needs the dashboard as its owner when created, and it must still be added
		// with addModule for the dashboard to render it.
		DashboardModule module = new DashboardModule(r);
		module.setToTab("By Tests");
		module.setRenderer(new MBSummaryRenderer(category));
		r.addModule(module);
		return r;
	}

}
