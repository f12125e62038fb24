/*
 * Defines a dashboard gadget whose content comes from a CoverageOverviewRenderer bound to the
 * JaCoCo plugin's report category. It gives "By Package" as the tab to open. The
 * DashboardTypeGadget base calls both overrides.
 */
package com.welremex.quickbuild.plugin.report.jacoco.gadget;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.DashboardTypeGadget;
import com.welremex.quickbuild.plugin.report.jacoco.JacocoPlugin;
import com.welremex.quickbuild.plugin.report.jacoco.renderer.CoverageOverviewRenderer;

@Editable(name="JaCoCo Overview", category="Code Coverage Reports")
public class JacocoOverviewGadget extends DashboardTypeGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected AbstractRenderer createContentRenderer() {
		return new CoverageOverviewRenderer(ReportHelper.getCategory(JacocoPlugin.class));
	}

	@Override
	protected String getToTab() {
		// Any change to this literal must be mirrored in the tab name it refers to.
		return "By Package";
	}
}
