/*
 * Offers a dashboard gadget that shows aggregated JUnit results as a pie chart, and accepts only
 * aggregations produced by JUnitAggregator itself.
 */
package com.welremex.quickbuild.plugin.report.junit.gadget;

import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.AggregatedReportGadget;
import com.welremex.quickbuild.plugin.report.junit.JUnitPlugin;
import com.welremex.quickbuild.plugin.report.junit.aggregation.JUnitAggregator;

@Editable(name="JUnit Aggregated Overview", category="Unit Test Reports")
public class JUnitAggregatedOverviewGadget extends AggregatedReportGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected AbstractRenderer createRenderer() {
		// A new pie chart renderer is built on each call, bound to the category that ReportHelper
		// looks up for the JUnit plugin.
		ReportCategory category = ReportHelper.getCategory(JUnitPlugin.class);
		return new JUnitAggregatedPieChartRenderer(category);
	}

	@Override
	protected boolean isValidAggregation(Aggregation aggregation) {
		// The check compares the exact runtime class, so an instance of a JUnitAggregator subclass
		// is rejected.
		return aggregation.getClass() == JUnitAggregator.class;
	}

}
