/*
 * Dashboard gadget listing the least covered NCover classes of a build. createRenderer builds a
 * DashboardRenderer for the NCover category with one module. That module draws with
 * TopUncoveredRenderer, and its link targets the By Class tab.
 */
package com.welremex.quickbuild.plugin.report.ncover.gadget;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.dashboard.DashboardModule;
import com.welremex.quickbuild.plugin.report.engine.renderer.dashboard.DashboardRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.ReportBuildGadget;
import com.welremex.quickbuild.plugin.report.ncover.NCoverPlugin;
import com.welremex.quickbuild.plugin.report.ncover.renderer.TopUncoveredRenderer;

@Editable(name="NCover Top Uncovered", category="Code Coverage Reports")
public class TopUncoveredGadget extends ReportBuildGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected AbstractRenderer createRenderer() {
		ReportCategory category = ReportHelper.getCategory(NCoverPlugin.class);
		DashboardRenderer r = new DashboardRenderer(category);
		
		DashboardModule module = new DashboardModule(r);
		// The module opens the By Class tab when followed.
		module.setToTab("By Class");
		module.setRenderer(new TopUncoveredRenderer(category));
		
		r.addModule(module);
		return r;
	}

}
