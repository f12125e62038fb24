/*
 * Pie chart for the NUnit aggregated overview gadget, initialised from this class's resource, with
 * trend display turned off and the mode set to aggregation overview.
 */
package com.welremex.quickbuild.plugin.report.nunit.gadget;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;
import com.welremex.quickbuild.plugin.report.engine.renderer.piechart.PieChartRenderer;

public class NUnitAggregatedOverviewRenderer extends PieChartRenderer {

	private static final long serialVersionUID = 1L;

	public NUnitAggregatedOverviewRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(NUnitAggregatedOverviewRenderer.class);
		setDisplayTrend(false);
		setMode(RendererMode.AGGREGATION_OVERVIEW);
	}


}
