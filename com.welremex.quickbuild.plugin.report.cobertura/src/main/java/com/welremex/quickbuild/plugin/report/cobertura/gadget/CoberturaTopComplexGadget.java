/*
 * Supplies a dashboard gadget whose content is the renderer for the most complex classes in the
 * Cobertura category. The gadget leads to the report's class breakdown tab.
 */
package com.welremex.quickbuild.plugin.report.cobertura.gadget;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.cobertura.CoberturaPlugin;
import com.welremex.quickbuild.plugin.report.cobertura.renderer.TopComplexClassRenderer;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.DashboardTypeGadget;

@Editable(name="Cobertura Top Complex", category="Code Coverage Reports")
public class CoberturaTopComplexGadget extends DashboardTypeGadget {
	
	private static final long serialVersionUID = 1L;

	@Override
	protected AbstractRenderer createContentRenderer() {
		return new TopComplexClassRenderer(ReportHelper.getCategory(CoberturaPlugin.class));
	}
	
	@Override
	protected String getToTab() {
		// Must match the exact title of the tab the gadget should open.
		return "By Class";
	}
}
