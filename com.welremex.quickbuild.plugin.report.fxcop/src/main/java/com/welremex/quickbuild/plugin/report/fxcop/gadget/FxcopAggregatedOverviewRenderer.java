/*
 * Pie-chart renderer for the FxCop aggregated overview gadget, configured from this class's
 * resources, with trend display off and the aggregation overview mode.
 */
package com.welremex.quickbuild.plugin.report.fxcop.gadget;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;
import com.welremex.quickbuild.plugin.report.engine.renderer.piechart.PieChartRenderer;

public class FxcopAggregatedOverviewRenderer extends PieChartRenderer {

	private static final long serialVersionUID = 1L;

	public FxcopAggregatedOverviewRenderer(ReportCategory category) {
		super(category);
		// Called after super so the category is already set when this class's resources are
		// applied.
		initFromClassResource(FxcopAggregatedOverviewRenderer.class);
		setDisplayTrend(false);
		setMode(RendererMode.AGGREGATION_OVERVIEW);
	}
	
}
