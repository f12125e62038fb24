/*
 * Pie chart renderer for a report category, configured from resources found through this class.
 */
package com.welremex.quickbuild.plugin.report.tap.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.piechart.PieChartRenderer;

public class TapOverviewRenderer extends PieChartRenderer {

	private static final long serialVersionUID = 1L;

	public TapOverviewRenderer(ReportCategory category) {
		super(category);
		// Naming the class literally keeps the resource source fixed even for subclasses.
		initFromClassResource(TapOverviewRenderer.class);
	}

}
