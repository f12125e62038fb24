package com.welremex.quickbuild.plugin.report.nunit.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.piechart.PieChartRenderer;

/**
 * Pie chart of the test results of a build. Settings are read from NUnitOverviewRenderer.xml.
 */
public class NUnitOverviewRenderer extends PieChartRenderer {

	private static final long serialVersionUID = 1L;

	public NUnitOverviewRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(NUnitOverviewRenderer.class);
	}
}
