/*
 * Pie-chart renderer used as the dashboard's overview module. Its setup comes from the inherited
 * initFromClassResource, keyed by this class.
 */
package com.welremex.quickbuild.plugin.report.xunit.renderer;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.piechart.PieChartRenderer;

public class XUnitOverviewRenderer extends PieChartRenderer {

	private static final long serialVersionUID = 1L;

	public XUnitOverviewRenderer(ReportCategory category) {
		super(category);
		onInitialize();
	}
	
	@Override
	protected void onInitialize() {
		initFromClassResource(XUnitOverviewRenderer.class);
	}
}
