/*
 * Pie chart renderer for the aggregated PMD overview, set up entirely in its constructor.
 */
package com.welremex.quickbuild.plugin.report.pmd.gadget;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;
import com.welremex.quickbuild.plugin.report.engine.renderer.piechart.PieChartRenderer;

public class PMDAggregatedOverviewRenderer extends PieChartRenderer {

	private static final long serialVersionUID = 1L;

	public PMDAggregatedOverviewRenderer(ReportCategory category) {
		super(category);
		// Runs before the two setters below, so the trend and mode values they set are the ones
		// applied last.
		initFromClassResource(PMDAggregatedOverviewRenderer.class);
		setDisplayTrend(false);
		setMode(RendererMode.AGGREGATION_OVERVIEW);
	}
}
