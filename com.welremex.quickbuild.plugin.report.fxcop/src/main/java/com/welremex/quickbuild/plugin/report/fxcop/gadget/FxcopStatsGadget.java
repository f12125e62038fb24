/*
 * Dashboard gadget that charts FxCop statistics for builds as lines. It builds a
 * FxcopStatsRenderer for the FxCop category and puts it in simple mode before returning it.
 */
package com.welremex.quickbuild.plugin.report.fxcop.gadget;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.LineChartGadget;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;
import com.welremex.quickbuild.plugin.report.fxcop.FxcopPlugin;
import com.welremex.quickbuild.plugin.report.fxcop.renderer.FxcopStatsRenderer;

import java.util.List;

@Editable(name="Fxcop Stats", category="Code Inspection Statistics")
public class FxcopStatsGadget extends LineChartGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected StatisticsRenderer createRenderer() {
		StatisticsRenderer renderer = new FxcopStatsRenderer(ReportHelper.getCategory(FxcopPlugin.class));
		// Simple mode is applied to each new renderer before the gadget receives it.
		renderer.setSimpleMode(true);
		
		return renderer;
	}
	
	/**
	 * Seven indicator names in fixed order, matching the list in FxcopAggregatedStatsGadget; a
	 * fresh list is returned per call.
	 */
	@SuppressWarnings("unused")
	private static List<String> getAvailableIndicators() {
		return Lists.newArrayList("Messages", 
				"Issues", 
				"Critical Errors", 
				"Errors", 
				"Critical Warnings", 
				"Warnings", 
				"Informations"
		);
	}
}
