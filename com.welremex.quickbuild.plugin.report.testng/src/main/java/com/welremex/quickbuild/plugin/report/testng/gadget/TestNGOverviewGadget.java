/*
 * Provides the TestNG overview gadget for a build by wrapping a TestNGOverviewRenderer in a
 * single-module dashboard whose module links to the "By Method" tab.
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
import com.welremex.quickbuild.plugin.report.testng.renderer.TestNGOverviewRenderer;

@Editable(name="TestNG Overview", category="Unit Test Reports")
public class TestNGOverviewGadget extends ReportBuildGadget {
	private static final long serialVersionUID = 1L;

	@Override
	protected AbstractRenderer createRenderer() {
		// The same category, looked up from the plugin class, feeds both the dashboard and the
		// inner renderer, so both read the same report data.
		ReportCategory category = ReportHelper.getCategory(TestNGPlugin.class);
		DashboardRenderer r = new DashboardRenderer(category);
		// The module is created with the dashboard, configured, and only then added. Each call
		// builds a new dashboard and renderer rather than reusing earlier ones.
		DashboardModule module = new DashboardModule(r);
		module.setToTab("By Method");
		module.setRenderer(new TestNGOverviewRenderer(category));
		r.addModule(module);
		return r;
	}
	
}
