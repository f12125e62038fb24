/*
 * Adapts the generic aggregated line-chart gadget to MSTest data. It accepts only aggregations
 * whose class is exactly MSTestAggregator, builds an MSTest stats renderer on the MSTest plugin's
 * category, and names the tab it contributes. Each call creates the renderer fresh and configures
 * it before returning it, so callers always receive it in simple mode.
 */
package com.welremex.quickbuild.plugin.report.mstest.gadget;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationStatsRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.AggregatedLineChartGadget;
import com.welremex.quickbuild.plugin.report.mstest.MSTestPlugin;
import com.welremex.quickbuild.plugin.report.mstest.aggregation.MSTestAggregationStatsRenderer;
import com.welremex.quickbuild.plugin.report.mstest.aggregation.MSTestAggregator;

import java.util.List;

/**
 * Line-chart gadget for aggregated MSTest statistics.
 */
@Editable(name="MSTest Aggregated Stats", category="Unit Test Statistics")
public class MSTestAggregatedStatsGadget extends AggregatedLineChartGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected boolean isValidAggregation(Aggregation aggregation) {
		// This is an exact class match, not instanceof, so subclasses of MSTestAggregator fail the
		// check.
		return aggregation.getClass() == MSTestAggregator.class;
	}

	@Override
	protected AggregationStatsRenderer createRenderer() {
		// Built on the MSTest plugin category, matching MSTestAggregator.
		AggregationStatsRenderer r = new MSTestAggregationStatsRenderer(ReportHelper.getCategory(MSTestPlugin.class));
		// Simple mode is switched on before the renderer is handed back.
		r.setSimpleMode(true);
		return r;
	}

	/**
	 * Builds a new mutable list of five labels on each call, so changing one result does not
	 * affect later calls.
	 */
	private static List<String> getAvailableIndicators() {
		return Lists.newArrayList("Success Rate", "Tests", "Errors", "Skips", "Duration");
	}

	@Override
	protected String getAggregatedTabName() {
		// The same fixed label is returned for every gadget instance, whatever aggregation is
		// selected.
		return "MSTest Aggregated";
	}

}
