/*
 * Pie chart renderer for a report category, configured from resources looked up relative to this
 * class after the base constructor runs.
 */
package com.welremex.quickbuild.plugin.report.fxcop.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.piechart.PieChartRenderer;

public class FxcopOverviewRenderer extends PieChartRenderer {

	private static final long serialVersionUID = 1L;

	public FxcopOverviewRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(FxcopOverviewRenderer.class);
	}


}
