/*
 * Gadget that shows the EMMA overview for a build. Its renderer is a dashboard holding a single
 * module, placed on the "By Package" tab, which renders with EMMAOverviewRenderer for the EMMA
 * category.
 */
package com.welremex.quickbuild.plugin.report.emma.gadget;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.emma.EMMAPlugin;
import com.welremex.quickbuild.plugin.report.emma.renderer.EMMAOverviewRenderer;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.dashboard.DashboardModule;
import com.welremex.quickbuild.plugin.report.engine.renderer.dashboard.DashboardRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.ReportBuildGadget;

@Editable(name="EMMA Overview", category="Code Coverage Reports")
public class EMMAOverviewGadget extends ReportBuildGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected AbstractRenderer createRenderer() {
		// The same category object goes to both the dashboard and the inner renderer, so the two
		// agree on which report they read.
		ReportCategory category = ReportHelper.getCategory(EMMAPlugin.class);

		DashboardRenderer r = new DashboardRenderer(category);
		// The module is created against the dashboard and filled in before addModule registers it.
		DashboardModule module = new DashboardModule(r);
		module.setToTab("By Package");
		module.setRenderer(new EMMAOverviewRenderer(category));
		r.addModule(module);
		
		return r;
	}

}
