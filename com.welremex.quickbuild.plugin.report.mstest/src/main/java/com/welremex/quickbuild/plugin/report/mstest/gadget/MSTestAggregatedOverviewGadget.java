/*
 * Binds the generic aggregated report gadget to MSTest. It supplies a renderer built on the MSTest
 * plugin's report category, and it accepts only aggregations whose runtime class is exactly
 * MSTestAggregator.
 */
package com.welremex.quickbuild.plugin.report.mstest.gadget;

import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.AggregatedReportGadget;
import com.welremex.quickbuild.plugin.report.mstest.MSTestPlugin;
import com.welremex.quickbuild.plugin.report.mstest.aggregation.MSTestAggregator;

/**
 * Gadget that shows aggregated MSTest results as a pie chart.
 */
@Editable(name="MSTest Aggregated Overview", category="Unit Test Reports")
public class MSTestAggregatedOverviewGadget extends AggregatedReportGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected AbstractRenderer createRenderer() {
		// Uses the MSTest plugin's report category, the same one MSTestAggregator reports.
		ReportCategory category = ReportHelper.getCategory(MSTestPlugin.class);
		// A new renderer is made on each call, and the gadget keeps no reference to it.
		return new MSTestAggregatedOverviewRenderer(category);
	}

	@Override
	protected boolean isValidAggregation(Aggregation aggregation) {
		// The runtime classes are compared with ==, so a subclass of MSTestAggregator is rejected
		// like any other type. A null aggregation throws here.
		return aggregation.getClass() == MSTestAggregator.class;
	}

}
