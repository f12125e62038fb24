/*
 * A pie chart renderer configured only through initFromClassResource with MSTestOverviewRenderer;
 * nothing else is changed from PieChartRenderer.
 */
package com.welremex.quickbuild.plugin.report.mstest.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.piechart.PieChartRenderer;

public class MSTestOverviewRenderer extends PieChartRenderer {

	private static final long serialVersionUID = 1L;

	public MSTestOverviewRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(MSTestOverviewRenderer.class);
	}
}
