/*
 * Dashboard gadget that shows the least covered classes of the Clover category.
 */
package com.welremex.quickbuild.plugin.report.clover.gadget;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.clover.CloverPlugin;
import com.welremex.quickbuild.plugin.report.clover.renderer.LeastCoveredClassRenderer;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.DashboardTypeGadget;

@Editable(name="Clover Least Covered Classes", category="Code Coverage Reports")
public class CloverLeastCoveredClassGadget extends DashboardTypeGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected AbstractRenderer createContentRenderer() {
		// The renderer reads the same category that CloverPublisher writes, found through
		// CloverPlugin.
		return new LeastCoveredClassRenderer(ReportHelper.getCategory(CloverPlugin.class));
	}

	@Override
	protected String getToTab() {
		// The gadget's link goes to the tab with this exact title.
		return "By Class";
	}
}
