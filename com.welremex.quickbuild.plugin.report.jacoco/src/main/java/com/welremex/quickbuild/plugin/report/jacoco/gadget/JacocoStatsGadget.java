/*
 * Defines a line-chart gadget for JaCoCo statistics, built on LineChartGadget. It uses the same
 * six indicators and renderer setup as the aggregated gadget, with three differences. It has no
 * aggregation check. It uses a JacocoStatisticsRenderer. It keeps the base tab name.
 */
package com.welremex.quickbuild.plugin.report.jacoco.gadget;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.LineChartGadget;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;
import com.welremex.quickbuild.plugin.report.jacoco.JacocoPlugin;
import com.welremex.quickbuild.plugin.report.jacoco.renderer.JacocoStatisticsRenderer;
import java.util.List;
import javax.validation.constraints.Size;

@Editable(name="JaCoCo Stats", category="Code Coverage Statistics")
public class JacocoStatsGadget extends LineChartGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected StatisticsRenderer createRenderer() {
		StatisticsRenderer r = new JacocoStatisticsRenderer(ReportHelper.getCategory(JacocoPlugin.class));
		// The renderer is switched to simple mode before the base class receives it.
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
}
