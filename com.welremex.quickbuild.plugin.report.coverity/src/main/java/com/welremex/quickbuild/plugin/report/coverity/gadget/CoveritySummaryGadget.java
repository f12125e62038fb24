/*
 * Dashboard gadget for the Coverity summary. createContentRenderer builds a new
 * CoveritySummaryRenderer on the Coverity plugin's category, and getToTab returns "By File" as the
 * tab name the base gadget uses.
 */
package com.welremex.quickbuild.plugin.report.coverity.gadget;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.coverity.CoverityPlugin;
import com.welremex.quickbuild.plugin.report.coverity.renderer.CoveritySummaryRenderer;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.DashboardTypeGadget;

@Editable(name="Coverity Summary", category="Code Inspection Reports")
public class CoveritySummaryGadget extends DashboardTypeGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected AbstractRenderer createContentRenderer() {
		// A new renderer is built on every call, with the category looked up from the plugin class
		// each time.
		return new CoveritySummaryRenderer(ReportHelper.getCategory(CoverityPlugin.class));
	}

	@Override
	protected String getToTab() {
		return "By File";
	}
}
