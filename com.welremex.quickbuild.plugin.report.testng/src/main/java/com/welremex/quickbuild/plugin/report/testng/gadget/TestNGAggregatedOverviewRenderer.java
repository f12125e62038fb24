/*
 * Shows TestNG aggregated overview data as a pie chart.
 */
package com.welremex.quickbuild.plugin.report.testng.gadget;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;
import com.welremex.quickbuild.plugin.report.engine.renderer.piechart.PieChartRenderer;

public class TestNGAggregatedOverviewRenderer extends PieChartRenderer {

	private static final long serialVersionUID = 1L;

	public TestNGAggregatedOverviewRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(TestNGAggregatedOverviewRenderer.class);
		// These settings are applied after initFromClassResource, so they hold even if that step
		// sets them differently: no trend, and aggregation-overview mode.
		setDisplayTrend(false);
		setMode(RendererMode.AGGREGATION_OVERVIEW);
	}

}
