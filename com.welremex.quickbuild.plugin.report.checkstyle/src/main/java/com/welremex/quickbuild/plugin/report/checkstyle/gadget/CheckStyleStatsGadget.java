package com.welremex.quickbuild.plugin.report.checkstyle.gadget;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.checkstyle.CheckStylePlugin;
import com.welremex.quickbuild.plugin.report.checkstyle.renderer.CheckStyleStatsRenderer;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.LineChartGadget;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;

import java.util.List;

import javax.validation.constraints.Size;

@Editable(name="CheckStyle Stats", category="Code Inspection Statistics")
public class CheckStyleStatsGadget extends LineChartGadget {
	private static final long serialVersionUID = 1L;

	@Override
	protected StatisticsRenderer createRenderer() {
		StatisticsRenderer renderer = new CheckStyleStatsRenderer(
				ReportHelper.getCategory(CheckStylePlugin.class));
		// Simple mode is switched on here, after construction, so every chart this gadget makes
		// uses it.
		renderer.setSimpleMode(true);
		return renderer;
	}
	
	/**
	 * The getter is overridden only to add annotations: the editor offers the choices from
	 * getAvailableIndicators and requires at least one selection, while the value still comes from
	 * the base class.
	 */
	@Editable(name="Indicators", order=400)
	@ChoiceProvider("getAvailableIndicators")
	@Size(min=1)
	@Override
	public List<String> getIndicators() {
		return super.getIndicators();
	}

	/**
	 * This method is reached by name through the ChoiceProvider annotation above rather than by a
	 * direct call, and each call returns a new mutable list.
	 */
	@SuppressWarnings("unused")
	private static List<String> getAvailableIndicators() {
		return Lists.newArrayList("Violated Files", "Total Violations", "Highs", 
				"Mediums", "Normals", "Lows");
	}
}
