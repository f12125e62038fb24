/*
 * Offers a line chart gadget for aggregated JUnit statistics, restricted to aggregations whose
 * class is exactly JUnitAggregator. Its renderer is a JUnit stats renderer in simple mode, and the
 * indicators it plots are picked from a fixed list of five names.
 */
package com.welremex.quickbuild.plugin.report.junit.gadget;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationStatsRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.AggregatedLineChartGadget;
import com.welremex.quickbuild.plugin.report.junit.JUnitPlugin;
import com.welremex.quickbuild.plugin.report.junit.aggregation.JUnitAggregationStatsRenderer;
import com.welremex.quickbuild.plugin.report.junit.aggregation.JUnitAggregator;

import java.util.List;

import javax.validation.constraints.Size;

@Editable(name="JUnit Aggregated Stats", category="Unit Test Statistics")
public class JUnitAggregatedStatsGadget extends AggregatedLineChartGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected boolean isValidAggregation(Aggregation aggregation) {
		// An exact class match is required, so subclasses of JUnitAggregator do not qualify.
		return aggregation.getClass() == JUnitAggregator.class;
	}

	@Override
	protected AggregationStatsRenderer createRenderer() {
		AggregationStatsRenderer r = new JUnitAggregationStatsRenderer(ReportHelper.getCategory(JUnitPlugin.class));
		// Simple mode is switched on for every renderer this gadget creates.
		r.setSimpleMode(true);
		return r;
	}

	@Editable(name="Indicators", order=400)
	@ChoiceProvider("getAvailableIndicators")
	@Size(min=1)
	@Override
	public List<String> getIndicators() {
		return super.getIndicators();
	}
		
	/**
	 * Builds a fresh list on each call, so callers get their own copy.
	 */
	private static List<String> getAvailableIndicators() {
		return Lists.newArrayList("Success Rate", "Tests", "Errors", "Failures", "Duration");
	}

	@Override
	protected String getAggregatedTabName() {
		return "JUnit Aggregated";
	}

}
