/*
 * Supplies a line-chart gadget that plots Cobertura statistics across an aggregation. The base
 * gadget accepts only aggregations whose class is exactly the Cobertura aggregator, draws the
 * chart through the renderer from createRenderer, and labels its aggregated tab with the name from
 * getAggregatedTabName.
 */
package com.welremex.quickbuild.plugin.report.cobertura.gadget;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.cobertura.CoberturaPlugin;
import com.welremex.quickbuild.plugin.report.cobertura.aggregation.CoberturaAggregationStatsRenderer;
import com.welremex.quickbuild.plugin.report.cobertura.aggregation.CoberturaAggregator;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationStatsRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.AggregatedLineChartGadget;

import java.util.List;

@Editable(name="Cobertura Aggregated Stats", category="Code Coverage Statistics")
public class CoberturaAggregatedStatsGadget extends AggregatedLineChartGadget {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Only an aggregation of exactly this aggregator class matches; a subclass,
	 * such as another plugin's aggregator built on it, does not.
	 */
	@Override
	protected boolean isValidAggregation(Aggregation agg) {		
		return agg.getClass() == CoberturaAggregator.class;
	}
	
	@Override
	protected AggregationStatsRenderer createRenderer() {
		AggregationStatsRenderer r = new CoberturaAggregationStatsRenderer(ReportHelper.getCategory(CoberturaPlugin.class));
		// Simple mode is set before the renderer is returned, so the base gadget always receives a
		// renderer already in simple mode.
		r.setSimpleMode(true);
		
		return r;
	}
	
	private static List<String> getAvailableIndicators() {
		return Lists.newArrayList("Packages", "Classes", "Methods", "Line Coverage", "Branch Coverage", "Complexity");
	}
	
	@Override
	protected String getAggregatedTabName() {
		// Fixed label for the tab that holds this gadget's aggregated data.
		return "Cobertura Aggregated";
	}
}
