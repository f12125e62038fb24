/*
 * Build gadget giving an NUnit overview. createRenderer wraps an NUnitOverviewRenderer in a single
 * DashboardModule of a DashboardRenderer, and both use the NUnit plugin's category. The module
 * names "By Test" as its target tab.
 */
package com.welremex.quickbuild.plugin.report.nunit.gadget;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.dashboard.DashboardModule;
import com.welremex.quickbuild.plugin.report.engine.renderer.dashboard.DashboardRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.ReportBuildGadget;
import com.welremex.quickbuild.plugin.report.nunit.NUnitPlugin;
import com.welremex.quickbuild.plugin.report.nunit.renderer.NUnitOverviewRenderer;

@Editable(name="NUnit Overview", category="Unit Test Reports")
public class NUnitOverviewGadget extends ReportBuildGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected AbstractRenderer createRenderer() {
		ReportCategory category = ReportHelper.getCategory(NUnitPlugin.class);
		DashboardRenderer r = new DashboardRenderer(category);
		// The module receives its owning dashboard in the constructor but is registered through
		// addModule only after its tab and renderer are set.
		DashboardModule module = new DashboardModule(r);
		module.setToTab("By Test");
		module.setRenderer(new NUnitOverviewRenderer(category));
		r.addModule(module);
		return r;
	}

}
