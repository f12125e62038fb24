/*
 * Line chart gadget that plots PMD statistics across aggregations. It accepts only aggregations
 * whose class is exactly PMDAggregator. It draws them with a PMD aggregation stats renderer in
 * simple mode for the PMD report category, and lists six indicator names a chart can offer.
 */
package com.welremex.quickbuild.plugin.report.pmd.gadget;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationStatsRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.AggregatedLineChartGadget;
import com.welremex.quickbuild.plugin.report.pmd.PMDPlugin;
import com.welremex.quickbuild.plugin.report.pmd.aggregation.PMDAggregationStatsRenderer;
import com.welremex.quickbuild.plugin.report.pmd.aggregation.PMDAggregator;

import java.util.List;

@Editable(name="PMD Aggregated Stats", category="Code Inspection Statistics")
public class PMDAggregatedStatsGadget extends AggregatedLineChartGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected boolean isValidAggregation(Aggregation aggregation) {
		// The class must match exactly, so an aggregator that subclasses PMDAggregator is rejected
		// here.
		return aggregation.getClass() == PMDAggregator.class;
	}

	@Override
	protected AggregationStatsRenderer createRenderer() {
		AggregationStatsRenderer r = new PMDAggregationStatsRenderer(ReportHelper.getCategory(PMDPlugin.class));
		r.setSimpleMode(true);
		return r;
	}

	@SuppressWarnings("unused")
	private static List<String> getAvailableIndicators() {
		return Lists.newArrayList("Violated Files", "Violations", "Highs", "Mediums", "Normals", "Lows");
	}
	
	@Override
	protected String getAggregatedTabName() {
		// Tab name this gadget reports for its aggregated data.
		return "PMD Aggregated";
	}	
	
}
