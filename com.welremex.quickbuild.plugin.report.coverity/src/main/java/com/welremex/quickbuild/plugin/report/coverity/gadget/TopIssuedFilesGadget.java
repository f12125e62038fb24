/*
 * Dashboard gadget for the Coverity files with the most issues. createContentRenderer builds a new
 * TopIssuedFilesRenderer on the Coverity plugin's category, and getToTab names "By File" as the
 * target tab, the same tab the summary gadget names.
 */
package com.welremex.quickbuild.plugin.report.coverity.gadget;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.coverity.CoverityPlugin;
import com.welremex.quickbuild.plugin.report.coverity.renderer.TopIssuedFilesRenderer;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.DashboardTypeGadget;

@Editable(name="Coverity Top Issued Files", category="Code Inspection Reports")
public class TopIssuedFilesGadget extends DashboardTypeGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected AbstractRenderer createContentRenderer() {
		return new TopIssuedFilesRenderer(ReportHelper.getCategory(CoverityPlugin.class));
	}

	@Override
	protected String getToTab() {
		return "By File";
	}
}
