/*
 * Dashboard gadget that charts FxCop statistics across an aggregation as lines. It accepts only
 * FxcopAggregator aggregations, builds a simple-mode FxcopAggregationStatsRenderer for the FxCop
 * category, and labels its tab "Fxcop Aggregated".
 */
package com.welremex.quickbuild.plugin.report.fxcop.gadget;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationStatsRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.AggregatedLineChartGadget;
import com.welremex.quickbuild.plugin.report.fxcop.FxcopPlugin;
import com.welremex.quickbuild.plugin.report.fxcop.aggregation.FxcopAggregationStatsRenderer;
import com.welremex.quickbuild.plugin.report.fxcop.aggregation.FxcopAggregator;

import java.util.List;

@Editable(name="Fxcop Aggregated Stats", category="Code Inspection Statistics")
public class FxcopAggregatedStatsGadget extends AggregatedLineChartGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected boolean isValidAggregation(Aggregation aggregation) {
		// Exact class match: subclasses of FxcopAggregator are not accepted.
		return aggregation.getClass() == FxcopAggregator.class;
	}

	@Override
	protected AggregationStatsRenderer createRenderer() {
		AggregationStatsRenderer renderer = new FxcopAggregationStatsRenderer(ReportHelper.getCategory(FxcopPlugin.class));
		// Simple mode is switched on for every renderer this gadget creates, before it is
		// returned.
		renderer.setSimpleMode(true);
		
		return renderer;
	}
	
	/**
	 * Seven indicator names in fixed order, the same list FxcopStatsGadget holds; a new list is
	 * built on every call.
	 */
	@SuppressWarnings("unused")
	private static List<String> getAvailableIndicators() {
		return Lists.newArrayList("Messages", 
				"Issues", 
				"Critical Errors", 
				"Errors", 
				"Critical Warnings", 
				"Warnings", 
				"Informations"
		);
	}

	@Override
	protected String getAggregatedTabName() {
		return "Fxcop Aggregated";
	}
}
