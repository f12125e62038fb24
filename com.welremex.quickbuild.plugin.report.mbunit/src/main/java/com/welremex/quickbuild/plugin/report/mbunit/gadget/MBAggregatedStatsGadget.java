/*
 * Supplies a line-chart dashboard gadget for MBUnit statistics over aggregated builds. The base
 * gadget filters aggregations with isValidAggregation, gets its renderer from createRenderer and
 * uses the tab name from getAggregatedTabName. getAvailableIndicators returns six indicator names.
 */
package com.welremex.quickbuild.plugin.report.mbunit.gadget;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationStatsRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.AggregatedLineChartGadget;
import com.welremex.quickbuild.plugin.report.mbunit.MBUnitPlugin;
import com.welremex.quickbuild.plugin.report.mbunit.aggregation.MBUnitAggregationStatsRenderer;
import com.welremex.quickbuild.plugin.report.mbunit.aggregation.MBUnitAggregator;

import java.util.List;

@SuppressWarnings("unused")
@Editable(name="MBUnit Aggregated Stats", category = "Unit Test Statistics")
public class MBAggregatedStatsGadget extends AggregatedLineChartGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected boolean isValidAggregation(Aggregation aggregation) {
		// Same check as MBAggregatedOverviewGadget: it passes when the aggregation's class is
		// MBUnitAggregator or one of its superclasses.
		return aggregation.getClass() == MBUnitAggregator.class;
	}

	@Override
	protected AggregationStatsRenderer createRenderer() {
		// The renderer is built for the MBUnit plugin's report category, the same lookup the
		// overview gadget uses.
		AggregationStatsRenderer r = new MBUnitAggregationStatsRenderer(ReportHelper.getCategory(MBUnitPlugin.class));
		// Simple mode is set before the renderer is returned, so each renderer this gadget creates
		// has it on.
		r.setSimpleMode(true);
		return r;
	}

	@SuppressWarnings("unused")
	private static List<String> getAvailableIndicators() {
		// A new list is built on each call, so a caller that changes it does not affect later
		// calls.
		return Lists.newArrayList("Runs", "Success Rate", "Errors", "Skips", "Ignores", "Duration");
	}
	
	@Override
	protected String getAggregatedTabName() {
		// The returned text is a constant string.
		return "MBUnit Aggregated";
	}

}
