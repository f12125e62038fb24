package com.welremex.quickbuild.plugin.report.checkstyle.gadget;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.checkstyle.CheckStylePlugin;
import com.welremex.quickbuild.plugin.report.checkstyle.renderer.TopViolatedRenderer;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.DashboardTypeGadget;

@Editable(name="CheckStyle Top Violated", category="Code Inspection Reports")
public class TopViolatedGadget extends DashboardTypeGadget {
	private static final long serialVersionUID = 1L;

	protected AbstractRenderer createContentRenderer() {
		return new TopViolatedRenderer(ReportHelper.getCategory(CheckStylePlugin.class));
		
	}

	@Override
	protected String getToTab() {
		return "Violated Files";
	}
}
