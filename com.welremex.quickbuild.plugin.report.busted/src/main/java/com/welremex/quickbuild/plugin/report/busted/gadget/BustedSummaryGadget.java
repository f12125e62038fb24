/*
 * Builds the build-level Busted summary gadget in the same way as the overview gadget: one
 * dashboard module, targeted at the "By Test" tab, in a DashboardRenderer over the Busted
 * category. The module draws with the JUnit summary renderer rather than the overview one.
 */
package com.welremex.quickbuild.plugin.report.busted.gadget;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.busted.BustedPlugin;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.dashboard.DashboardModule;
import com.welremex.quickbuild.plugin.report.engine.renderer.dashboard.DashboardRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.ReportBuildGadget;
import com.welremex.quickbuild.plugin.report.junit.renderer.JUnitSummaryRenderer;

/**
 * Summary of a build's Busted results; Busted writes JUnit style reports, so the JUnit overview
 * renderer draws them from the Busted category.
 */
@Editable(name="Busted Summary", category="Unit Test Reports")
public class BustedSummaryGadget extends ReportBuildGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected AbstractRenderer createRenderer() {
		ReportCategory category = ReportHelper.getCategory(BustedPlugin.class);
		DashboardRenderer r = new DashboardRenderer(category);
		
		DashboardModule module = new DashboardModule(r);
		module.setToTab("By Test");
		// JUnitSummaryRenderer, not the overview renderer, is what makes this gadget differ from
		// the Busted overview gadget.
		module.setRenderer(new JUnitSummaryRenderer(category));
		r.addModule(module);
		
		return r;
	}

}
