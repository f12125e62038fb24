/*
 * Pie chart renderer for a PMD report category. Once the PieChartRenderer constructor has run, it
 * calls initFromClassResource with PMDOverviewRenderer.class, so that class serves as the resource
 * source.
 */
package com.welremex.quickbuild.plugin.report.pmd.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.piechart.PieChartRenderer;

public class PMDOverviewRenderer extends PieChartRenderer {

	private static final long serialVersionUID = 1L;

	public PMDOverviewRenderer(ReportCategory category) {
		super(category);
		this.initFromClassResource(PMDOverviewRenderer.class);
	}

}
