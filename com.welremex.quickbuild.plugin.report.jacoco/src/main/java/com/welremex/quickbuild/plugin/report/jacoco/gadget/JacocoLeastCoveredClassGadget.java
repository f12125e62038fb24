/*
 * Defines a dashboard gadget whose content comes from a LeastCoveredClassRenderer bound to the
 * JaCoCo plugin's report category. It gives "By Class" as the tab to open. The DashboardTypeGadget
 * base calls both overrides.
 */
package com.welremex.quickbuild.plugin.report.jacoco.gadget;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.DashboardTypeGadget;
import com.welremex.quickbuild.plugin.report.jacoco.JacocoPlugin;
import com.welremex.quickbuild.plugin.report.jacoco.renderer.LeastCoveredClassRenderer;

@Editable(name="JaCoCo Least Covered Classes", category="Code Coverage Reports")
public class JacocoLeastCoveredClassGadget extends DashboardTypeGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected AbstractRenderer createContentRenderer() {
		return new LeastCoveredClassRenderer(ReportHelper.getCategory(JacocoPlugin.class));
	}

	@Override
	protected String getToTab() {
		// This tab name is a literal string, so it must match the report tab's name exactly.
		return "By Class";
	}
}
