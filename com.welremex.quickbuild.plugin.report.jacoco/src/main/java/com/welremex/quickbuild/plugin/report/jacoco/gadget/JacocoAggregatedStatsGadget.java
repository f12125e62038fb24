/*
 * Defines a dashboard gadget that charts JaCoCo coverage indicators from aggregated data. The
 * AggregatedLineChartGadget base calls these overrides. It accepts an aggregation only when its
 * exact class is JacocoAggregator. It renders through a JacocoAggregationStatsRenderer in simple
 * mode over the JaCoCo plugin's report category. The user picks from six fixed coverage
 * indicators, and the chart is labelled with the tab name "JaCoCo Aggregated".
 */
package com.welremex.quickbuild.plugin.report.jacoco.gadget;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationStatsRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.AggregatedLineChartGadget;
import com.welremex.quickbuild.plugin.report.jacoco.JacocoPlugin;
import com.welremex.quickbuild.plugin.report.jacoco.aggregation.JacocoAggregationStatsRenderer;
import com.welremex.quickbuild.plugin.report.jacoco.aggregation.JacocoAggregator;
import java.util.List;
import javax.validation.constraints.Size;

@Editable(name="JaCoCo Aggregated Stats", category="Code Coverage Statistics")
public class JacocoAggregatedStatsGadget extends AggregatedLineChartGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected boolean isValidAggregation(Aggregation aggregation) {
		// Compares exact classes rather than using instanceof, so a subclass of JacocoAggregator
		// is rejected.
		return aggregation.getClass() == JacocoAggregator.class;
	}

	@Override
	protected AggregationStatsRenderer createRenderer() {
		AggregationStatsRenderer r = new JacocoAggregationStatsRenderer(ReportHelper.getCategory(JacocoPlugin.class));
		r.setSimpleMode(true);
		return r;
	}

	@Editable(name="Indicators", order=400)
	@ChoiceProvider("getAvailableIndicators")
	@Size(min=1)
	@Override
	public List<String> getIndicators() {
		return super.getIndicators();
	}

	@SuppressWarnings("unused")
	private static List<String> getAvailableIndicators() {
		return Lists.newArrayList("Instruction Coverage", "Branch Coverage", "Line Coverage", "Complexity Coverage", "Method Coverage", "Class Coverage");
	}

	@Override
	protected String getAggregatedTabName() {
		return "JaCoCo Aggregated";
	}
}
