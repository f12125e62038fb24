/*
 * Pie chart renderer configured from its class resource after the base constructor runs, with no
 * other behavior of its own.
 */
package com.welremex.quickbuild.plugin.report.testng.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.piechart.PieChartRenderer;

public class TestNGOverviewRenderer extends PieChartRenderer {
	private static final long serialVersionUID = 1L;

	public TestNGOverviewRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(TestNGOverviewRenderer.class);
	}

}
