/*
 * Line chart gadget for PMD statistics. It draws them with a PMD stats renderer in simple mode for
 * the PMD report category. It lists six indicator names: violated files, violations, and the high,
 * medium, normal and low counts.
 */
package com.welremex.quickbuild.plugin.report.pmd.gadget;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.LineChartGadget;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;
import com.welremex.quickbuild.plugin.report.pmd.PMDPlugin;
import com.welremex.quickbuild.plugin.report.pmd.renderer.PMDStatsRenderer;

import java.util.List;

@Editable(name="PMD Stats", category="Code Inspection Statistics")
public class PMDStatsGadget extends LineChartGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected StatisticsRenderer createRenderer() {
		StatisticsRenderer r = new PMDStatsRenderer(ReportHelper.getCategory(PMDPlugin.class));
		// Simple mode is set before the renderer is returned, as in the aggregated stats gadget.
		r.setSimpleMode(true);
		return r;
	}
	
	@SuppressWarnings("unused")
	private static List<String> getAvailableIndicators() {
		return Lists.newArrayList("Violated Files", "Violations", "Highs", "Mediums", "Normals", "Lows");
	}

}
