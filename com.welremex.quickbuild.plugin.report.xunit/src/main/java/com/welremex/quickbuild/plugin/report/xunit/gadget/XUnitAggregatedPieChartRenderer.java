/*
 * Pie chart renderer for aggregated xUnit overviews, configured from its class resource with trend
 * display turned off and aggregation-overview mode.
 */
package com.welremex.quickbuild.plugin.report.xunit.gadget;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;
import com.welremex.quickbuild.plugin.report.engine.renderer.piechart.PieChartRenderer;

public class XUnitAggregatedPieChartRenderer extends PieChartRenderer {

	private static final long serialVersionUID = 1L;

	public XUnitAggregatedPieChartRenderer(ReportCategory category) {
		super(category);
		onInitialize();
	}

	@Override
	protected void onInitialize() {
		// The trend and mode settings are applied after the class resource is loaded.
		initFromClassResource(XUnitAggregatedPieChartRenderer.class);
		setDisplayTrend(false);
		setMode(RendererMode.AGGREGATION_OVERVIEW);
	}
}
