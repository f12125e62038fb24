/*
 * A pie chart renderer for this category whose setup is read from resources found next to its own
 * class.
 */
package com.welremex.quickbuild.plugin.report.findbugs.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.piechart.PieChartRenderer;

public class BugOverviewRenderer extends PieChartRenderer {

	private static final long serialVersionUID = 1L;

	public BugOverviewRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(BugOverviewRenderer.class);
	}
}
