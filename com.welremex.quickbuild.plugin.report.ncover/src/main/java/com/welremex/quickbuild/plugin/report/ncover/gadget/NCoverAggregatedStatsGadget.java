/*
 * Provides a dashboard line-chart gadget for NCover aggregation statistics. It accepts only
 * aggregations whose runtime class is exactly NCoverAggregator, builds a fresh stats renderer
 * bound to the NCover report category on each call, and shows the chart under its own aggregated
 * tab.
 */
package com.welremex.quickbuild.plugin.report.ncover.gadget;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationStatsRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.AggregatedLineChartGadget;
import com.welremex.quickbuild.plugin.report.ncover.NCoverPlugin;
import com.welremex.quickbuild.plugin.report.ncover.aggregation.NCoverAggregationStatsRenderer;
import com.welremex.quickbuild.plugin.report.ncover.aggregation.NCoverAggregator;

import java.util.List;

/**
 * Line chart gadget over NCover aggregation stats, shown under its own aggregated tab.
 */
@Editable(name="NCover Aggregated Stats", category="Code Coverage Statistics")
public class NCoverAggregatedStatsGadget extends AggregatedLineChartGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected boolean isValidAggregation(Aggregation aggregation) {
		// Exact class comparison rejects subclasses of NCoverAggregator, unlike instanceof, and a
		// null aggregation throws NullPointerException here.
		return aggregation.getClass() == NCoverAggregator.class;
    }

	@Override
	protected AggregationStatsRenderer createRenderer() {
		// Simple mode is set here, as NCoverStatsGadget does for its non-aggregated renderer, so
		// both charts render alike.
		AggregationStatsRenderer r = new NCoverAggregationStatsRenderer(ReportHelper.getCategory(NCoverPlugin.class));
		r.setSimpleMode(true);
		return r;
	}

	private static List<String> getAvailableIndicators() {
		// Each call builds a new mutable list of these four names, so a caller may change it
		// without affecting later calls.
		return Lists.newArrayList("Symbol Coverage", "Branch Coverage", "Method Coverage", "Cyclomatic Complexity");
	}

	@Override
	protected String getAggregatedTabName() {
		return "NCover Aggregated";
	}

}
