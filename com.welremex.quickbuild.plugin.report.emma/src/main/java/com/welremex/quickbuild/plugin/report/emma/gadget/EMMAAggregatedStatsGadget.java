/*
 * Line-chart gadget for aggregated EMMA statistics. It accepts only aggregations produced by
 * exactly EMMAAggregator, draws them with an EMMAAggregationStatsRenderer in simple mode, and
 * labels its tab "EMMA Aggregated".
 */
package com.welremex.quickbuild.plugin.report.emma.gadget;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.emma.EMMAPlugin;
import com.welremex.quickbuild.plugin.report.emma.aggregation.EMMAAggregationStatsRenderer;
import com.welremex.quickbuild.plugin.report.emma.aggregation.EMMAAggregator;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationStatsRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.AggregatedLineChartGadget;

import java.util.List;

@Editable(name="EMMA Aggregated Stats", category="Code Coverage Statistics")
public class EMMAAggregatedStatsGadget extends AggregatedLineChartGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected boolean isValidAggregation(Aggregation aggregation) {
		// Exact class comparison: subclasses of EMMAAggregator do not qualify.
		return aggregation.getClass() == EMMAAggregator.class;
	}

	@Override
	protected AggregationStatsRenderer createRenderer() {
		AggregationStatsRenderer r = new EMMAAggregationStatsRenderer(
				ReportHelper.getCategory(EMMAPlugin.class));
		
		// The renderer is switched to simple mode before it is returned, so every renderer this
		// gadget creates starts in that mode.
		r.setSimpleMode(true);
		
		return r;
	}
	
	/**
	 * Builds a new list of six indicator names on each call, so a caller that changes the list
	 * does not change later results.
	 */
	private static List<String> getAvailableIndicators() {
		List<String> indicators = Lists.newArrayList();
		indicators.add("Detected Packages");
		indicators.add("Detected Classes");
		indicators.add("Class Coverage");
		indicators.add("Method Coverage");
		indicators.add("Block Coverage");
		indicators.add("Line Coverage");
		return indicators;
	}
	
	@Override
	protected String getAggregatedTabName() {
		return "EMMA Aggregated";
	}

}
