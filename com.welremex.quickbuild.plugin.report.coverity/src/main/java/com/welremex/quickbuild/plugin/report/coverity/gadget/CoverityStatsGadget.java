/*
 * Builds the Coverity statistics line-chart gadget. createRenderer makes a new
 * CoverityStatsRenderer on the Coverity plugin's report category and turns on its simple mode. The
 * Indicators setting offers five fixed choices and needs at least one.
 */
package com.welremex.quickbuild.plugin.report.coverity.gadget;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.coverity.CoverityPlugin;
import com.welremex.quickbuild.plugin.report.coverity.renderer.CoverityStatsRenderer;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.LineChartGadget;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;
import java.util.List;
import javax.validation.constraints.Size;

@Editable(name="Coverity Stats", category="Code Inspection Statistics")
public class CoverityStatsGadget extends LineChartGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected StatisticsRenderer createRenderer() {
		StatisticsRenderer r = new CoverityStatsRenderer(ReportHelper.getCategory(CoverityPlugin.class));
		r.setSimpleMode(true);
		return r;
	}

	/**
	 * Overridden only to attach the editor annotations. The value is the superclass list
	 * unchanged, and Size(min=1) rejects an empty selection.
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
		// Reached through the name given in @ChoiceProvider on getIndicators, not by a direct
		// call; each call returns a new list.
		return Lists.newArrayList("Occurrences", "Added", "Fixed", "Not Fixed", "Files");
	}
}
