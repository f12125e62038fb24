/*
 * Pie chart renderer for an aggregated overview: after initFromClassResource with this class, it
 * turns off trend display and switches to AGGREGATION_OVERVIEW mode.
 */
package com.welremex.quickbuild.plugin.report.mbunit.gadget;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;
import com.welremex.quickbuild.plugin.report.engine.renderer.piechart.PieChartRenderer;

public class MBAggregatedOverviewRenderer extends PieChartRenderer {

	private static final long serialVersionUID = 1L;

	public MBAggregatedOverviewRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(MBAggregatedOverviewRenderer.class);
		setDisplayTrend(false);
		setMode(RendererMode.AGGREGATION_OVERVIEW);
	}
}
