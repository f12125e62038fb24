package com.welremex.quickbuild.plugin.report.nunit.gadget;

import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.AggregatedReportGadget;
import com.welremex.quickbuild.plugin.report.nunit.NUnitPlugin;
import com.welremex.quickbuild.plugin.report.nunit.aggregation.NUnitAggregator;

@Editable(name="NUnit Aggregated Overview", category="Unit Test Reports")
public class NUnitAggregatedOverviewGadget extends AggregatedReportGadget {
	
	private static final long serialVersionUID = 1L;

	@Override
	protected boolean isValidAggregation(Aggregation aggregation) {
		// Only an aggregation of exactly this aggregator class matches; a subclass,
		// such as another plugin's aggregator built on it, belongs to its own tab.
		return aggregation.getClass() == NUnitAggregator.class;
	}

	@Override
	protected AbstractRenderer createRenderer() {
		// Uses the NUnit plugin's report category, the same one the aggregator reports.
		ReportCategory category = ReportHelper.getCategory(NUnitPlugin.class);
		return new NUnitAggregatedOverviewRenderer(category);
	}

}
