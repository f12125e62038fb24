/*
 * Offers a pie-chart gadget for FindBugs results combined across builds by an aggregation. It
 * creates the aggregated overview renderer for the FindBugs category and accepts only aggregations
 * produced by FindBugsAggregator itself.
 */
package com.welremex.quickbuild.plugin.report.findbugs.gadget;

import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.AggregatedReportGadget;
import com.welremex.quickbuild.plugin.report.findbugs.FindbugsPlugin;
import com.welremex.quickbuild.plugin.report.findbugs.aggregation.FindBugsAggregator;

@Editable(name="FindBugs Aggregated Overview", category = "Code Inspection Reports")
public class FindBugsAggregatedOverviewGadget extends AggregatedReportGadget {
	private static final long serialVersionUID = 1L;

	@Override
	protected AbstractRenderer createRenderer() {
		// A new renderer is built on each call, and its own constructor already sets
		// aggregation-overview mode and turns trend display off.
		return new FindBugsAggregatedOverviewRenderer(ReportHelper.getCategory(FindbugsPlugin.class));
	}

	/**
	 * Only an aggregation of exactly this aggregator class matches; a subclass,
	 * such as another plugin's aggregator built on it, does not.
	 */
	@Override
	protected boolean isValidAggregation(Aggregation aggregation) {
		return aggregation.getClass() == FindBugsAggregator.class;
	}
	
}
