/*
 * Dashboard gadget that shows an FxCop aggregation as a pie-chart overview. It builds its renderer
 * with the FxCop category and accepts only FxcopAggregator aggregations.
 */
package com.welremex.quickbuild.plugin.report.fxcop.gadget;

import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.AggregatedReportGadget;
import com.welremex.quickbuild.plugin.report.fxcop.FxcopPlugin;
import com.welremex.quickbuild.plugin.report.fxcop.aggregation.FxcopAggregator;

@Editable(name="Fxcop Aggregated Overview", category="Code Inspection Reports")
public class FxcopAggregatedOverviewGadget extends AggregatedReportGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected AbstractRenderer createRenderer() {
        return new FxcopAggregatedOverviewRenderer(ReportHelper.getCategory(FxcopPlugin.class));
	}

	@Override
	protected boolean isValidAggregation(Aggregation aggregation) {
		// Exact class comparison, so a subclass of FxcopAggregator is rejected; a null aggregation
		// would throw NullPointerException.
		return aggregation.getClass() == FxcopAggregator.class;
	}

}
