/*
 * Defines a line-chart gadget of TestNG statistics over aggregated results. It accepts only
 * TestNGAggregator aggregations, draws them with a TestNG stats renderer in simple mode for the
 * TestNG report category, and labels its tab "TestNG Aggregated".
 */
package com.welremex.quickbuild.plugin.report.testng.gadget;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationStatsRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.AggregatedLineChartGadget;
import com.welremex.quickbuild.plugin.report.testng.TestNGPlugin;
import com.welremex.quickbuild.plugin.report.testng.aggregation.TestNGAggregationStatsRenderer;
import com.welremex.quickbuild.plugin.report.testng.aggregation.TestNGAggregator;

import java.util.List;

@Editable(name="TestNG Aggregated Stats", category="Unit Test Statistics")
public class TestNGAggregatedStatsGadget extends AggregatedLineChartGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected boolean isValidAggregation(Aggregation aggregation) {
		// Only an aggregation whose runtime class is exactly TestNGAggregator passes; subclasses
		// do not.
		return aggregation.getClass() == TestNGAggregator.class;
	}

	@Override
	protected AggregationStatsRenderer createRenderer() {
		// The category is looked up from TestNGPlugin's class on each call.
		AggregationStatsRenderer r = new TestNGAggregationStatsRenderer(ReportHelper.getCategory(TestNGPlugin.class));
		// Simple mode is set here, so every renderer this gadget creates uses it.
		r.setSimpleMode(true);
		return r;
	}
	
	private static List<String> getAvailableIndicators() {
		// Each call builds a new ArrayList, so a caller can change it without affecting later
		// calls; it always holds these four names in this order.
		return Lists.newArrayList("Success Rate", "Methods", "Errors", "Duration");
	}

	@Override
	protected String getAggregatedTabName() {
		return "TestNG Aggregated";
	}

}
