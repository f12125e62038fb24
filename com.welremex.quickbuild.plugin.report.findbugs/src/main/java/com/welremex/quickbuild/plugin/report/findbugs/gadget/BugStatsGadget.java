/*
 * Supplies a per-build line-chart gadget over FindBugs statistics. It uses a BugStatsRenderer in
 * simple mode and offers eight indicator names, from warning counts by priority to density,
 * detected classes and code size.
 */
package com.welremex.quickbuild.plugin.report.findbugs.gadget;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.LineChartGadget;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;
import com.welremex.quickbuild.plugin.report.findbugs.FindbugsPlugin;
import com.welremex.quickbuild.plugin.report.findbugs.renderer.BugStatsRenderer;

import java.util.List;

@Editable(name="FindBugs Stats", category="Code Inspection Statistics")
public class BugStatsGadget extends LineChartGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected StatisticsRenderer createRenderer() {
		StatisticsRenderer r = new BugStatsRenderer(ReportHelper.getCategory(FindbugsPlugin.class));
		// Simple mode is set before the renderer is returned, so every renderer this gadget
		// creates carries it.
		r.setSimpleMode(true);
		return r;
	}
	
	@SuppressWarnings("unused")
	private static List<String> getAvailableIndicators() {
		return Lists.newArrayList("Warnings", "Highs", "Mediums", "Normals", "Experiments", "Density", "Detected Classes", "Code Size");
	}

}
