/*
 * Dashboard gadget for the NCover overview of a build. createRenderer builds a DashboardRenderer
 * for the NCover category holding a single module. That module draws with NCoverOverviewRenderer,
 * and its link targets the By Namespace tab.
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
import com.welremex.quickbuild.plugin.report.ncover.renderer.NCoverOverviewRenderer;

@Editable(name="NCover Overview", category="Code Coverage Reports")
public class NCoverOverviewGadget extends ReportBuildGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected AbstractRenderer createRenderer() {
		ReportCategory category = ReportHelper.getCategory(NCoverPlugin.class);
		DashboardRenderer r = new DashboardRenderer(category);
		
		DashboardModule module = new DashboardModule(r);
		// The module opens the By Namespace tab when followed.
		module.setToTab("By Namespace");
		module.setRenderer(new NCoverOverviewRenderer(category));
		
		r.addModule(module);
		return r;
	}

}
