/*
 * Pie chart renderer for aggregated JUnit data. After initializing from resources tied to this
 * class, it turns trend display off and switches to the aggregation overview mode.
 */
package com.welremex.quickbuild.plugin.report.junit.gadget;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;
import com.welremex.quickbuild.plugin.report.engine.renderer.piechart.PieChartRenderer;

public class JUnitAggregatedPieChartRenderer extends PieChartRenderer {

	private static final long serialVersionUID = 1L;

	public JUnitAggregatedPieChartRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(JUnitAggregatedPieChartRenderer.class);
		setDisplayTrend(false);
		setMode(RendererMode.AGGREGATION_OVERVIEW);
	}
}
