package com.welremex.quickbuild.plugin.report.checkstyle.gadget;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.checkstyle.CheckStylePlugin;
import com.welremex.quickbuild.plugin.report.checkstyle.aggregation.CheckStyleAggregationStatsRenderer;
import com.welremex.quickbuild.plugin.report.checkstyle.aggregation.CheckStyleAggregator;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationStatsRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.AggregatedLineChartGadget;

import java.util.List;

import javax.validation.constraints.Size;

@Editable(name="CheckStyle Aggregated Stats", category="Code Inspection Statistics")
public class CheckStyleAggregatedStatsGadget extends AggregatedLineChartGadget {
	private static final long serialVersionUID = 1L;

	@Override
	protected boolean isValidAggregation(Aggregation aggregation) {
		return aggregation.getClass() == CheckStyleAggregator.class;
	}

	@Override
	protected AggregationStatsRenderer createRenderer() {
		AggregationStatsRenderer renderer = new CheckStyleAggregationStatsRenderer(
				ReportHelper.getCategory(CheckStylePlugin.class));
		// Simple mode is set before the renderer is returned, so every renderer this gadget
		// creates has it on.
		renderer.setSimpleMode(true);
		return renderer;
	}
	
	/**
	 * At least one indicator must be chosen. The choices come from getAvailableIndicators, which
	 * is looked up by name.
	 */
	@Editable(name="Indicators", order=400)
	@ChoiceProvider("getAvailableIndicators")
	@Size(min=1)
	@Override
	public List<String> getIndicators() {
		return super.getIndicators();
	}

	/**
	 * This method is reached only by name through the ChoiceProvider annotation, which is why the
	 * unused warning is suppressed.
	 */
	@SuppressWarnings("unused")
	private static List<String> getAvailableIndicators() {
		// Builds a new list on each call, so a caller that changes it does not affect later
		// choices.
		return Lists.newArrayList("Violated Files", "Total Violations", "Highs", 
				"Mediums", "Normals", "Lows");
	}
	
	/**
	 * Name of the tab used for the aggregated view.
	 */
	@Override
	protected String getAggregatedTabName() {
		return "CheckStyle Aggregated";
	}
}
