/*
 * Line chart gadget of Busted statistics across builds. createRenderer supplies a JUnit stats
 * renderer over the Busted category in simple mode, and the indicators property is offered from a
 * fixed list and must keep at least one entry.
 */
package com.welremex.quickbuild.plugin.report.busted.gadget;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.busted.BustedPlugin;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.LineChartGadget;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;
import com.welremex.quickbuild.plugin.report.junit.renderer.JUnitStatsRenderer;

import java.util.List;

import javax.validation.constraints.Size;

@Editable(name="Busted Stats", category="Unit Test Statistics")
public class BustedStatsGadget extends LineChartGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected StatisticsRenderer createRenderer() {
		StatisticsRenderer r = new JUnitStatsRenderer(ReportHelper.getCategory(BustedPlugin.class));
		// Simple mode is switched on before the renderer is handed to the line chart gadget.
		r.setSimpleMode(true);
		return r;
	}

	/**
	 * The override returns the inherited value unchanged; it only attaches the editor name, order,
	 * choice list and minimum size.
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
		return Lists.newArrayList("Success Rate", "Tests", "Errors", "Failures", "Duration");
	}
}
