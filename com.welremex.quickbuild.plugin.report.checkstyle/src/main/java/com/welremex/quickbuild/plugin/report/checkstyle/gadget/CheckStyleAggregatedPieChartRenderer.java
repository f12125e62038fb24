package com.welremex.quickbuild.plugin.report.checkstyle.gadget;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;
import com.welremex.quickbuild.plugin.report.engine.renderer.piechart.PieChartRenderer;

public class CheckStyleAggregatedPieChartRenderer extends PieChartRenderer {
	private static final long serialVersionUID = 1L;

	public CheckStyleAggregatedPieChartRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(CheckStyleAggregatedPieChartRenderer.class);
		// This runs after initFromClassResource, so this mode is the one in effect when the
		// constructor returns.
		setMode(RendererMode.AGGREGATION_OVERVIEW);
	}
}
