/*
 * Line chart gadget for this plugin's statistics, drawn by an MBStatsRenderer that is switched to
 * simple mode before the gadget receives it.
 */
package com.welremex.quickbuild.plugin.report.mbunit.gadget;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.LineChartGadget;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;
import com.welremex.quickbuild.plugin.report.mbunit.MBUnitPlugin;
import com.welremex.quickbuild.plugin.report.mbunit.renderer.MBStatsRenderer;

import java.util.List;

@SuppressWarnings("unused")
@Editable(name="MBUnit Stats", category = "Unit Test Statistics")
public class MBStatsGadget extends LineChartGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected StatisticsRenderer createRenderer() {
		StatisticsRenderer r = new MBStatsRenderer(ReportHelper.getCategory(MBUnitPlugin.class));
		r.setSimpleMode(true);
		return r;
	}

	@SuppressWarnings("unused")
	private static List<String> getAvailableIndicators() {
		// Returns a new list on each call, so a caller that changes the list does not alter later
		// results.
		return Lists.newArrayList("Runs", "Success Rate", "Errors", "Skips", "Ignores", "Duration");
	}
	
	
}
