/*
 * Builds the dashboard renderer for a single-build FindBugs summary gadget. The FindBugs category
 * feeds a BugSummaryRenderer held in one dashboard module bound to the "By Packages" tab; apart
 * from the tab and inner renderer it matches the overview gadget.
 */
package com.welremex.quickbuild.plugin.report.findbugs.gadget;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.dashboard.DashboardModule;
import com.welremex.quickbuild.plugin.report.engine.renderer.dashboard.DashboardRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.ReportBuildGadget;
import com.welremex.quickbuild.plugin.report.findbugs.FindbugsPlugin;
import com.welremex.quickbuild.plugin.report.findbugs.renderer.BugSummaryRenderer;

@Editable(name="FindBugs Summary", category="Code Inspection Reports")
public class BugSummaryGadget extends ReportBuildGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected AbstractRenderer createRenderer() {
		ReportCategory category = ReportHelper.getCategory(FindbugsPlugin.class);
		DashboardRenderer r = new DashboardRenderer(category);
		
		DashboardModule module = new DashboardModule(r);
		// Only the tab name and the renderer class differ from BugOverviewGadget, and this one
		// module is the dashboard's only content.
		module.setToTab("By Packages");
		module.setRenderer(new BugSummaryRenderer(category));
		
		r.addModule(module);
		
		return r;
	}

}
