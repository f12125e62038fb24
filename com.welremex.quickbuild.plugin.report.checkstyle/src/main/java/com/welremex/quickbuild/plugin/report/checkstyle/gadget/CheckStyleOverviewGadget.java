package com.welremex.quickbuild.plugin.report.checkstyle.gadget;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.checkstyle.CheckStylePlugin;
import com.welremex.quickbuild.plugin.report.checkstyle.renderer.OverviewRenderer;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.DashboardTypeGadget;

@Editable(name="CheckStyle Overview", category="Code Inspection Reports")
public class CheckStyleOverviewGadget extends DashboardTypeGadget {
	private static final long serialVersionUID = 1L;

	protected AbstractRenderer createContentRenderer() {
		return new OverviewRenderer(ReportHelper.getCategory(CheckStylePlugin.class));
		
	}

	/**
	 * Tab the gadget leads to. It is the same tab as TopViolatedGadget uses.
	 */
	@Override
	protected String getToTab() {
		return "Violated Files";
	}
}
