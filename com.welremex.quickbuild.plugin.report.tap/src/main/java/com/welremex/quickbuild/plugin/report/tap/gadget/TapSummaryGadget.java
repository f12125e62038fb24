/*
 * A dashboard gadget that renders the TAP summary for the TAP plugin's category and links its
 * content to the "By Test Set" tab, while the overview gadget links to "By Test".
 */
package com.welremex.quickbuild.plugin.report.tap.gadget;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.DashboardTypeGadget;
import com.welremex.quickbuild.plugin.report.tap.TapPlugin;
import com.welremex.quickbuild.plugin.report.tap.renderer.TapSummaryRenderer;

@Editable(name="TAP Summary", category="Unit Test Reports")
public class TapSummaryGadget extends DashboardTypeGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected AbstractRenderer createContentRenderer() {
		// A new renderer is built per call, bound to the category resolved from TapPlugin.class.
		return new TapSummaryRenderer(ReportHelper.getCategory(TapPlugin.class));
	}

	@Override
	protected String getToTab() {
		return "By Test Set";
	}
}
