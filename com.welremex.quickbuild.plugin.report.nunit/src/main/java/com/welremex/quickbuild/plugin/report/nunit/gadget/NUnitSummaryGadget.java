/*
 * Build gadget giving an NUnit summary, built like the overview gadget: a DashboardRenderer on the
 * NUnit plugin category holds one DashboardModule whose renderer is an NUnitSummaryRenderer and
 * whose target tab is "By Test".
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
import com.welremex.quickbuild.plugin.report.nunit.renderer.NUnitSummaryRenderer;

@Editable(name="NUnit Summary", category="Unit Test Reports")
public class NUnitSummaryGadget extends ReportBuildGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected AbstractRenderer createRenderer() {
		ReportCategory category = ReportHelper.getCategory(NUnitPlugin.class);
		DashboardRenderer r = new DashboardRenderer(category);
		// The tab and renderer are set on the module before addModule registers it with the
		// dashboard.
		DashboardModule module = new DashboardModule(r);
		module.setToTab("By Test");
		module.setRenderer(new NUnitSummaryRenderer(category));
		r.addModule(module);
		return r;
	}

}
