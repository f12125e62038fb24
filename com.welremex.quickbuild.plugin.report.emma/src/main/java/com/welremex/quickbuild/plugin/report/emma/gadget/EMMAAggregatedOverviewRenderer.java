/*
 * Stats table renderer for the aggregated EMMA overview gadget. After loading its class resource
 * it turns stats calculation on, hides trends, selects aggregation-overview mode and applies the
 * gadget-stats CSS class.
 */
package com.welremex.quickbuild.plugin.report.emma.gadget;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;
import com.welremex.quickbuild.plugin.report.engine.renderer.statstable.StatsTableRenderer;

public class EMMAAggregatedOverviewRenderer extends StatsTableRenderer {

	private static final long serialVersionUID = 1L;

	public EMMAAggregatedOverviewRenderer(ReportCategory category) {
		super(category);
		
		initFromClassResource(EMMAAggregatedOverviewRenderer.class);
		
		setCalcStats(true);
		setDisplayTrend(false);
		setMode(RendererMode.AGGREGATION_OVERVIEW);
		setCss("gadget-stats");
	}

}
