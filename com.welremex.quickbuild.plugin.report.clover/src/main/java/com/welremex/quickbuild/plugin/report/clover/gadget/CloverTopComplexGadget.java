/*
 * Dashboard gadget that lists the most complex classes of the Clover category.
 */
package com.welremex.quickbuild.plugin.report.clover.gadget;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.clover.CloverPlugin;
import com.welremex.quickbuild.plugin.report.clover.renderer.TopComplexClassRenderer;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.DashboardTypeGadget;

@Editable(name="Clover Top Complex", category="Code Coverage Reports")
public class CloverTopComplexGadget extends DashboardTypeGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected AbstractRenderer createContentRenderer() {
		// The renderer reads the same category that CloverPublisher writes, found through
		// CloverPlugin.
		return new TopComplexClassRenderer(ReportHelper.getCategory(CloverPlugin.class));
	}

	@Override
	protected String getToTab() {
		// The gadget's link goes to the tab with this exact title.
		return "By Class";
	}
}
