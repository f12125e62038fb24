/*
 * Line-chart gadget for NCover statistics that draws with an NCoverStatsRenderer switched to
 * simple mode.
 */
package com.welremex.quickbuild.plugin.report.ncover.gadget;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.LineChartGadget;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;
import com.welremex.quickbuild.plugin.report.ncover.NCoverPlugin;
import com.welremex.quickbuild.plugin.report.ncover.renderer.NCoverStatsRenderer;

import java.util.List;

@Editable(name="NCover Stats", category="Code Coverage Statistics")
public class NCoverStatsGadget extends LineChartGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected StatisticsRenderer createRenderer() {
		StatisticsRenderer r = new NCoverStatsRenderer(ReportHelper.getCategory(NCoverPlugin.class));
		// Simple mode is set before the renderer is handed to the gadget.
		r.setSimpleMode(true);
		return r;
	}

	/**
	 * The four indicator names: symbol, branch and method coverage, then cyclomatic complexity.
	 */
	private static List<String> getAvailableIndicators() {
		return Lists.newArrayList("Symbol Coverage", "Branch Coverage", "Method Coverage", "Cyclomatic Complexity");
	}

}
