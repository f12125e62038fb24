/*
 * Provides a line-chart gadget of TestNG statistics backed by a TestNGStatsRenderer that is
 * switched to simple mode.
 */
package com.welremex.quickbuild.plugin.report.testng.gadget;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.LineChartGadget;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;
import com.welremex.quickbuild.plugin.report.testng.TestNGPlugin;
import com.welremex.quickbuild.plugin.report.testng.renderer.TestNGStatsRenderer;

import java.util.List;

@Editable(name="TestNG Stats", category="Unit Test Statistics")
public class TestNGStatsGadget extends LineChartGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected StatisticsRenderer createRenderer() {
		StatisticsRenderer r = new TestNGStatsRenderer(ReportHelper.getCategory(TestNGPlugin.class));
		// Simple mode is enabled before the renderer is returned, so the gadget never receives it
		// in its default mode.
		r.setSimpleMode(true);
		return r;
	}
	
	/**
	 * Lists the four indicator labels the chart offers, as a new mutable list on each call.
	 */
	private static List<String> getAvailableIndicators() {
		return Lists.newArrayList("Success Rate", "Methods", "Errors", "Duration");
	}

}
