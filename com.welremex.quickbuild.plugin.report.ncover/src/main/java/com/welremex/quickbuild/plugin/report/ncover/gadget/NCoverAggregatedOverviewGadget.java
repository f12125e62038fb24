/*
 * Dashboard gadget showing the NCover aggregated overview, drawn by an
 * NCoverAggregatedOverviewRenderer for the NCover report category. Only aggregations whose class
 * is exactly NCoverAggregator are accepted.
 */
package com.welremex.quickbuild.plugin.report.ncover.gadget;

import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.AggregatedReportGadget;
import com.welremex.quickbuild.plugin.report.ncover.NCoverPlugin;
import com.welremex.quickbuild.plugin.report.ncover.aggregation.NCoverAggregator;

@Editable(name="NCover Aggregated Overview", category="Code Coverage Reports")
public class NCoverAggregatedOverviewGadget extends AggregatedReportGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected AbstractRenderer createRenderer() {
		return new NCoverAggregatedOverviewRenderer(ReportHelper.getCategory(NCoverPlugin.class));
	}

	@Override
	protected boolean isValidAggregation(Aggregation aggregation) {
		// Compares classes with ==, so a subclass of NCoverAggregator is rejected.
		return aggregation.getClass() == NCoverAggregator.class;
	}

}
