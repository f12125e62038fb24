/*
 * Pie chart renderer for the aggregated MSTest overview, initialized from its own class resource.
 */
package com.welremex.quickbuild.plugin.report.mstest.gadget;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;
import com.welremex.quickbuild.plugin.report.engine.renderer.piechart.PieChartRenderer;

public class MSTestAggregatedOverviewRenderer extends PieChartRenderer {

	private static final long serialVersionUID = 1L;

	public MSTestAggregatedOverviewRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(MSTestAggregatedOverviewRenderer.class);
		// The trend display is turned off and the mode fixed after the resource initialization, so
		// these settings are applied last.
		setDisplayTrend(false);
		setMode(RendererMode.AGGREGATION_OVERVIEW);
	}

}
