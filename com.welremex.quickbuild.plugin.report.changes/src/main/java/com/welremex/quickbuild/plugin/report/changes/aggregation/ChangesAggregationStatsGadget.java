/*
 * Line chart gadget for aggregated commit statistics. createRenderer builds a stats renderer for
 * the ChangesPlugin category in simple mode, and isValidAggregation accepts only aggregations
 * whose class is exactly ChangesAggregator. The indicators a user can choose are supplied by
 * getAvailableIndicators through the ChoiceProvider annotation on getIndicators.
 */
package com.welremex.quickbuild.plugin.report.changes.aggregation;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.changes.ChangesPlugin;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationStatsRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.AggregatedLineChartGadget;

import java.util.List;

import javax.validation.constraints.Size;

@Editable(
		name="Commits Aggregated Stats", 
		category="Changes and Issues")
public class ChangesAggregationStatsGadget extends AggregatedLineChartGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected AggregationStatsRenderer createRenderer() {
		AggregationStatsRenderer r = 
				new ChangesAggregationStatsRenderer(
						ReportHelper.getCategory(ChangesPlugin.class));
		r.setSimpleMode(true);
		return r;
	}

	@Override
	protected boolean isValidAggregation(Aggregation aggregation) {
		// Only an aggregation of exactly this aggregator class matches; a subclass,
		// such as another plugin's aggregator built on it, belongs to its own tab.
		return aggregation.getClass() == ChangesAggregator.class;
	}

	@Override
	protected String getAggregatedTabName() {
		return "Changes Aggregation";
	}
	
	@Override
	@Editable(name = "Indicators", order = 400)
	@ChoiceProvider("getAvailableIndicators")
	@Size(min=1)
	public List<String> getIndicators() {
		return super.getIndicators();
	}
	
	/**
	 * Each call builds a new list of the three indicator names offered as choices.
	 */
	private static List<String> getAvailableIndicators() {
		return Lists.newArrayList(
				"Commits", 
				"Modifications", 
				"Total Files");
	}
}
