/*
 * Provides the TestNG summary gadget with the same single-module dashboard layout as the overview
 * gadget, but using TestNGSummaryRenderer and still linking to the "By Method" tab.
 */
package com.welremex.quickbuild.plugin.report.testng.gadget;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.dashboard.DashboardModule;
import com.welremex.quickbuild.plugin.report.engine.renderer.dashboard.DashboardRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.ReportBuildGadget;
import com.welremex.quickbuild.plugin.report.testng.TestNGPlugin;
import com.welremex.quickbuild.plugin.report.testng.renderer.TestNGSummaryRenderer;

@Editable(name="TestNG Summary", category="Unit Test Reports")
public class TestNGSummaryGadget extends ReportBuildGadget {
	private static final long serialVersionUID = 1L;

	@Override
	protected AbstractRenderer createRenderer() {
		// The category comes from the plugin class and is shared by the dashboard and the summary
		// renderer.
		ReportCategory category = ReportHelper.getCategory(TestNGPlugin.class);
		DashboardRenderer r = new DashboardRenderer(category);
		// The module is bound to the dashboard at construction and gets its tab and renderer
		// before it is added, so the dashboard never holds a half-configured module.
		DashboardModule module = new DashboardModule(r);
		module.setToTab("By Method");
		module.setRenderer(new TestNGSummaryRenderer(category));
		r.addModule(module);
		return r;
	}
}
