/*
 * Dashboard gadget that shows a Busted aggregation as the aggregated pie chart, reusing the JUnit
 * aggregated pie chart renderer fed with the Busted category.
 */
package com.welremex.quickbuild.plugin.report.busted.gadget;

import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.busted.BustedPlugin;
import com.welremex.quickbuild.plugin.report.busted.aggregation.BustedAggregator;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.AggregatedReportGadget;
import com.welremex.quickbuild.plugin.report.junit.gadget.JUnitAggregatedPieChartRenderer;

@Editable(name="Busted Aggregated Overview", category="Unit Test Reports")
public class BustedAggregatedOverviewGadget extends AggregatedReportGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected AbstractRenderer createRenderer() {
		// The renderer is built with the category registered for BustedPlugin, not the JUnit one.
		return new JUnitAggregatedPieChartRenderer(ReportHelper.getCategory(BustedPlugin.class));
	}

	@Override
	protected boolean isValidAggregation(Aggregation aggregation) {
		// This is an exact class comparison: only a BustedAggregator itself qualifies, not a
		// subclass or another aggregator.
		return aggregation.getClass() == BustedAggregator.class;
	}
}
