/*
 * Dashboard gadget for the FxCop overview of a build. It wraps a FxcopOverviewRenderer in a
 * DashboardRenderer as its only module, placed on the "All Issues" tab, all for the FxCop
 * category.
 */
package com.welremex.quickbuild.plugin.report.fxcop.gadget;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.dashboard.DashboardModule;
import com.welremex.quickbuild.plugin.report.engine.renderer.dashboard.DashboardRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.ReportBuildGadget;
import com.welremex.quickbuild.plugin.report.fxcop.FxcopPlugin;
import com.welremex.quickbuild.plugin.report.fxcop.renderer.FxcopOverviewRenderer;

@Editable(name="Fxcop Overview", category="Code Inspection Reports")
public class FxcopOverviewGadget extends ReportBuildGadget {

	private static final long serialVersionUID = 1L;
	
	@Override
	protected AbstractRenderer createRenderer() {
		ReportCategory category = ReportHelper.getCategory(FxcopPlugin.class);
		DashboardRenderer renderer = new DashboardRenderer(category);
		
		// The module is constructed with its owning dashboard renderer, then given its tab and
		// inner renderer before being added.
		DashboardModule module = new DashboardModule(renderer);
		module.setToTab("All Issues");
		module.setRenderer(new FxcopOverviewRenderer(category));
		
		// Exactly one module is added, so the dashboard shows only this overview.
		renderer.addModule(module);
		return renderer;
	}

}
