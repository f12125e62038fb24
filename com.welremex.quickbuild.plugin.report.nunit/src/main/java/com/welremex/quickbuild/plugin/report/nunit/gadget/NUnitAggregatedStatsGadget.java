/*
 * Line-chart gadget plotting NUnit stats aggregated across builds, accepting only aggregations
 * whose class is exactly NUnitAggregator. Its renderer is an NUnitAggregationStatsRenderer on the
 * NUnit plugin category in simple mode, and the aggregated tab it names is "NUnit Aggregated".
 */
package com.welremex.quickbuild.plugin.report.nunit.gadget;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationStatsRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.AggregatedLineChartGadget;
import com.welremex.quickbuild.plugin.report.nunit.NUnitPlugin;
import com.welremex.quickbuild.plugin.report.nunit.aggregation.NUnitAggregationStatsRenderer;
import com.welremex.quickbuild.plugin.report.nunit.aggregation.NUnitAggregator;

import java.util.List;

@Editable(name="NUnit Aggregated Stats", category="Unit Test Statistics")
public class NUnitAggregatedStatsGadget extends AggregatedLineChartGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected boolean isValidAggregation(Aggregation aggregation) {
		// Only an aggregation of exactly this aggregator class matches; a subclass,
		// such as another plugin's aggregator built on it, belongs to its own tab.
		return aggregation.getClass() == NUnitAggregator.class;
	}

	@Override
	protected AggregationStatsRenderer createRenderer() {
		// The category comes from the same ReportHelper call that NUnitAggregator.getCategory
		// uses, so the renderer and the aggregator refer to one category.
		AggregationStatsRenderer r = new NUnitAggregationStatsRenderer(ReportHelper.getCategory(NUnitPlugin.class));
		r.setSimpleMode(true);
		return r;
	}

	private static List<String> getAvailableIndicators() {
		return Lists.newArrayList("Success Rate", "Tests", "Errors", "Skips", "Duration");
	}
	
	@Override
	protected String getAggregatedTabName() {
		return "NUnit Aggregated";
	}

}
