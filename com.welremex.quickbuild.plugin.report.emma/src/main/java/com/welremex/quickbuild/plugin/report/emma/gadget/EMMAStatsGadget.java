/*
 * Line-chart gadget for EMMA statistics across builds. It creates an EMMAStatsRenderer for the
 * EMMA report category and puts it in simple mode before handing it to the chart base class.
 */
package com.welremex.quickbuild.plugin.report.emma.gadget;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.emma.EMMAPlugin;
import com.welremex.quickbuild.plugin.report.emma.renderer.EMMAStatsRenderer;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.LineChartGadget;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;

import java.util.List;

@Editable(name="EMMA Stats", category="Code Coverage Statistics")
public class EMMAStatsGadget extends LineChartGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected StatisticsRenderer createRenderer() {
		StatisticsRenderer r = new EMMAStatsRenderer(
				ReportHelper.getCategory(EMMAPlugin.class));
		
		// Simple mode is set here, so each renderer the gadget creates starts with it on.
		r.setSimpleMode(true);
		
		return r;
	}

	/**
	 * Returns a newly built list of the six EMMA indicator names in fixed order; each call gives a
	 * separate list.
	 */
	private static List<String> getAvailableIndicators() {
		List<String> indicators = Lists.newArrayList();
		indicators.add("Detected Packages");
		indicators.add("Detected Classes");
		indicators.add("Class Coverage");
		indicators.add("Method Coverage");
		indicators.add("Block Coverage");
		indicators.add("Line Coverage");
		return indicators;
	}
	
}
