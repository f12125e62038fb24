/*
 * Supplies a dashboard gadget whose content is the Cobertura overview renderer for the plugin's
 * report category. getToTab names the report tab the gadget leads to, here the package breakdown.
 */
package com.welremex.quickbuild.plugin.report.cobertura.gadget;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.cobertura.CoberturaPlugin;
import com.welremex.quickbuild.plugin.report.cobertura.renderer.OverviewRenderer;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.DashboardTypeGadget;

@Editable(name="Cobertura Overview", category="Code Coverage Reports")
public class CoberturaOverviewGadget extends DashboardTypeGadget {
	
	private static final long serialVersionUID = 1L;

	@Override
	protected AbstractRenderer createContentRenderer() {
		return new OverviewRenderer(ReportHelper.getCategory(CoberturaPlugin.class));
	}
	
	@Override
	protected String getToTab() {
		// The returned string must name a tab by its exact title for the base gadget to target it.
		return "By Package";
	}
}
