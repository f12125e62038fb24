/*
 * Line-chart gadget for NUnit statistics across builds, backed by an NUnitStatsRenderer on the
 * NUnit plugin's category with simple mode enabled. It is the per-build counterpart of
 * NUnitAggregatedStatsGadget, which additionally filters aggregations by aggregator class.
 */
package com.welremex.quickbuild.plugin.report.nunit.gadget;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.LineChartGadget;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;
import com.welremex.quickbuild.plugin.report.nunit.NUnitPlugin;
import com.welremex.quickbuild.plugin.report.nunit.renderer.NUnitStatsRenderer;

import java.util.List;

@Editable(name="NUnit Stats", category="Unit Test Statistics")
public class NUnitStatsGadget extends LineChartGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected StatisticsRenderer createRenderer() {
		StatisticsRenderer r = new NUnitStatsRenderer(ReportHelper.getCategory(NUnitPlugin.class));
		r.setSimpleMode(true);
		return r;
	}

	private static List<String> getAvailableIndicators() {
		return Lists.newArrayList("Success Rate", "Tests", "Errors", "Skips", "Duration");
	}
}
