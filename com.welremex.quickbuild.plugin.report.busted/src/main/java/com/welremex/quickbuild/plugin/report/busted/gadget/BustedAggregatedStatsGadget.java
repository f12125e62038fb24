/*
 * Line-chart gadget of Busted aggregation statistics. It accepts only aggregations whose class is
 * exactly BustedAggregator and draws them with a simple-mode BustedAggregationStatsRenderer under
 * the "Busted Aggregated" tab.
 */
package com.welremex.quickbuild.plugin.report.busted.gadget;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.busted.BustedPlugin;
import com.welremex.quickbuild.plugin.report.busted.aggregation.BustedAggregationStatsRenderer;
import com.welremex.quickbuild.plugin.report.busted.aggregation.BustedAggregator;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationStatsRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.AggregatedLineChartGadget;

import java.util.List;

import javax.validation.constraints.Size;

@Editable(name="Busted Aggregated Stats", category="Unit Test Statistics")
public class BustedAggregatedStatsGadget extends AggregatedLineChartGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected boolean isValidAggregation(Aggregation aggregation) {
		return aggregation.getClass() == BustedAggregator.class;
	}

	@Override
	protected AggregationStatsRenderer createRenderer() {
		AggregationStatsRenderer r = new BustedAggregationStatsRenderer(ReportHelper.getCategory(BustedPlugin.class));
		r.setSimpleMode(true);
		return r;
	}

	/**
	 * Overridden only to attach editor metadata: the indicator choices come from
	 * getAvailableIndicators, and at least one must be picked.
	 */
	@Editable(name="Indicators", order=400)
	@ChoiceProvider("getAvailableIndicators")
	@Size(min=1)
	@Override
	public List<String> getIndicators() {
		return super.getIndicators();
	}

	@SuppressWarnings("unused")
	private static List<String> getAvailableIndicators() {
		// These are the five indicators offered; a new one must be added here to be selectable.
		return Lists.newArrayList("Success Rate", "Tests", "Errors", "Failures", "Duration");
	}

	@Override
	protected String getAggregatedTabName() {
		return "Busted Aggregated";
	}
}
