/*
 * Pie-chart renderer whose setup is read by initFromClassResource with MBOverviewRenderer.class,
 * after the category is passed to the parent.
 */
package com.welremex.quickbuild.plugin.report.mbunit.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.piechart.PieChartRenderer;

/**
 * Renderer for MbUnit report category.
 *
 */
public class MBOverviewRenderer extends PieChartRenderer {

	private static final long serialVersionUID = 1L;

	public MBOverviewRenderer(ReportCategory category) {
		super(category);
		// Passing this class rather than PieChartRenderer selects the resource that belongs to
		// this renderer.
		initFromClassResource(MBOverviewRenderer.class);
	}

}
