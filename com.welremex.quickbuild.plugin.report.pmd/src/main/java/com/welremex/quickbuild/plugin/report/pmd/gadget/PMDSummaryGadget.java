/*
 * Build gadget that shows the PMD summary as a dashboard holding one module. That module wraps a
 * PMD summary renderer and is directed to the "By Package" tab. Both renderers use the PMD report
 * category from the plugin class.
 */
package com.welremex.quickbuild.plugin.report.pmd.gadget;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.dashboard.DashboardModule;
import com.welremex.quickbuild.plugin.report.engine.renderer.dashboard.DashboardRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.ReportBuildGadget;
import com.welremex.quickbuild.plugin.report.pmd.PMDPlugin;
import com.welremex.quickbuild.plugin.report.pmd.renderer.PMDSummaryRenderer;

@Editable(name="PMD Summary", category="Code Inspection Reports")
public class PMDSummaryGadget extends ReportBuildGadget {

	private static final long serialVersionUID = 1L;
	
	@Override
	protected AbstractRenderer createRenderer() {
		ReportCategory category = ReportHelper.getCategory(PMDPlugin.class);
		DashboardRenderer r = new DashboardRenderer(category);
		DashboardModule module = new DashboardModule(r);
		// The same tab and one-module layout as the overview gadget, with the summary renderer in
		// place of the overview renderer.
		module.setToTab("By Package");
		module.setRenderer(new PMDSummaryRenderer(category));
		r.addModule(module);
		return r;
	}
	
}
