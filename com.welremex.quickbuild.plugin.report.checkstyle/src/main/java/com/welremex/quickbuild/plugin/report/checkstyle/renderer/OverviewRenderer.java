package com.welremex.quickbuild.plugin.report.checkstyle.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.piechart.PieChartRenderer;

public class OverviewRenderer extends PieChartRenderer {
	private static final long serialVersionUID = 1L;

	public OverviewRenderer(ReportCategory category) {
		super(category);
		// Pie chart layout is read from resources next to this class.
		initFromClassResource(OverviewRenderer.class);
	}
}
