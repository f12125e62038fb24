/*
 * Dashboard gadget listing the FxCop classes with issues for a build. It wraps a
 * TopIssuedClassRenderer in a DashboardRenderer as its only module on the "By Class" tab, using
 * the FxCop category for both.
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
import com.welremex.quickbuild.plugin.report.fxcop.renderer.TopIssuedClassRenderer;

@Editable(name="FxCop Top Issues", category="Code Inspection Reports")
public class FxcopTopIssuedGadget extends ReportBuildGadget {

	private static final long serialVersionUID = 1L;
	
	@Override
	protected AbstractRenderer createRenderer() {
		ReportCategory category = ReportHelper.getCategory(FxcopPlugin.class);
		DashboardRenderer renderer = new DashboardRenderer(category);
		
		// The module is bound to its dashboard renderer first, then given the tab and inner
		// renderer, and only then added.
		DashboardModule module = new DashboardModule(renderer);
		module.setToTab("By Class");
		module.setRenderer(new TopIssuedClassRenderer(category));
		
		renderer.addModule(module);
		return renderer;
	}

}
