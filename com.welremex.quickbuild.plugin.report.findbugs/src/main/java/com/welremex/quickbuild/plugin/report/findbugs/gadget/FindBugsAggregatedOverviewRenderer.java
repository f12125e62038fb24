/*
 * Configures a pie chart for the aggregated FindBugs overview: it loads settings from resources
 * beside this class, then turns trend display off and selects aggregation-overview mode.
 */
package com.welremex.quickbuild.plugin.report.findbugs.gadget;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;
import com.welremex.quickbuild.plugin.report.engine.renderer.piechart.PieChartRenderer;

public class FindBugsAggregatedOverviewRenderer extends PieChartRenderer {

	private static final long serialVersionUID = 1L;

	public FindBugsAggregatedOverviewRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(FindBugsAggregatedOverviewRenderer.class);
		setDisplayTrend(false);
		setMode(RendererMode.AGGREGATION_OVERVIEW);
	}

}
