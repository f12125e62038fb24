/*
 * Pie chart renderer that adds nothing in code: the base constructor takes the category, and
 * initFromClassResource then loads this class's settings.
 */
package com.welremex.quickbuild.plugin.report.junit.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.piechart.PieChartRenderer;

public class JUnitOverviewRenderer extends PieChartRenderer {
	
	private static final long serialVersionUID = 1L;

	public JUnitOverviewRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(JUnitOverviewRenderer.class);
	}
}
