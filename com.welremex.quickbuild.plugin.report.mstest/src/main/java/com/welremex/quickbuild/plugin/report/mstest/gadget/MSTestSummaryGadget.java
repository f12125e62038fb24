/*
 * Build gadget that wraps the MSTest summary renderer in a dashboard with one module. Each call to
 * createRenderer looks up the MSTest category, builds a new DashboardRenderer, and adds one module
 * whose content comes from MSTestSummaryRenderer.
 */
package com.welremex.quickbuild.plugin.report.mstest.gadget;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.dashboard.DashboardModule;
import com.welremex.quickbuild.plugin.report.engine.renderer.dashboard.DashboardRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.ReportBuildGadget;
import com.welremex.quickbuild.plugin.report.mstest.MSTestPlugin;
import com.welremex.quickbuild.plugin.report.mstest.renderer.MSTestSummaryRenderer;

@Editable(name="MSTest Summary", category="Unit Test Reports")
public class MSTestSummaryGadget extends ReportBuildGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected AbstractRenderer createRenderer() {
		ReportCategory category = ReportHelper.getCategory(MSTestPlugin.class);
		
		DashboardRenderer r = new DashboardRenderer(category);
		
		DashboardModule module = new DashboardModule(r);
		// The module gets its dashboard in the constructor but still has to be added with
		// addModule to appear; it is tied to the "By Test" tab.
		module.setToTab("By Test");
		module.setRenderer(new MSTestSummaryRenderer(category));
		r.addModule(module);
		
		return r;
	}

}
