/*
 * Supplies a line-chart gadget over FindBugs statistics combined across an aggregation, offering
 * the same eight indicators as the per-build stats gadget. It requires the aggregation to come
 * from FindBugsAggregator exactly, renders through FindBugsAggregationStatsRenderer in simple
 * mode, and labels its tab "FindBugs Aggregated".
 */
package com.welremex.quickbuild.plugin.report.findbugs.gadget;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationStatsRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.AggregatedLineChartGadget;
import com.welremex.quickbuild.plugin.report.findbugs.FindbugsPlugin;
import com.welremex.quickbuild.plugin.report.findbugs.aggregation.FindBugsAggregationStatsRenderer;
import com.welremex.quickbuild.plugin.report.findbugs.aggregation.FindBugsAggregator;

import java.util.List;

@Editable(name="FindBugs Aggregated Stats", category = "Code Inspection Statistics")
public class FindBugsAggregatedStatsGadget extends AggregatedLineChartGadget {

	private static final long serialVersionUID = 1L;

	/**
	 * Only an aggregation of exactly this aggregator class matches; a subclass,
	 * such as another plugin's aggregator built on it, does not.
	 */
	@Override
	protected boolean isValidAggregation(Aggregation aggregation) {
		return aggregation.getClass() == FindBugsAggregator.class;
	}
	
	@Override
	protected AggregationStatsRenderer createRenderer() {
		// A fresh renderer is created per call for the FindBugs category, and simple mode is set
		// before it leaves this method.
		AggregationStatsRenderer r = new FindBugsAggregationStatsRenderer(ReportHelper.getCategory(FindbugsPlugin.class));
		r.setSimpleMode(true);
		return r;
	}

	private static List<String> getAvailableIndicators() {
		// Keep this list in step with BugStatsGadget's, which holds the same eight names in the
		// same order.
		return Lists.newArrayList("Warnings", "Highs", "Mediums", "Normals", "Experiments", "Density", "Detected Classes", "Code Size");
	}
	
	@Override
	protected String getAggregatedTabName() {
		return "FindBugs Aggregated";
	}

}
