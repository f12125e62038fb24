/*
 * Dashboard gadget that shows an aggregated EMMA overview table. It builds an
 * EMMAAggregatedOverviewRenderer for the EMMA report category and accepts only aggregations made
 * by EMMAAggregator.
 */
package com.welremex.quickbuild.plugin.report.emma.gadget;

import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.emma.EMMAPlugin;
import com.welremex.quickbuild.plugin.report.emma.aggregation.EMMAAggregator;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.AggregatedReportGadget;

@Editable(name="EMMA Aggregated Overview", category="Code Coverage Reports")
public class EMMAAggregatedOverviewGadget extends AggregatedReportGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected AbstractRenderer createRenderer() {
		return new EMMAAggregatedOverviewRenderer(ReportHelper.getCategory(EMMAPlugin.class));
	}

	@Override
	protected boolean isValidAggregation(Aggregation aggregation) {
		// This is an exact class match, so a subclass of EMMAAggregator is rejected.
		return aggregation.getClass() == 
				EMMAAggregator.class;
	}

}
