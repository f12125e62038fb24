package com.welremex.quickbuild.plugin.report.pmd.gadget;

import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.AggregatedReportGadget;
import com.welremex.quickbuild.plugin.report.pmd.PMDPlugin;
import com.welremex.quickbuild.plugin.report.pmd.aggregation.PMDAggregator;

/**
 * Dashboard gadget that shows the PMD aggregated overview as a pie chart.
 */
@Editable(name="PMD Aggregated Overview", category="Code Inspection Reports")
public class PMDAggregatedOverviewGadget extends AggregatedReportGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected AbstractRenderer createRenderer() {
		ReportCategory category = ReportHelper.getCategory(PMDPlugin.class);
		return new PMDAggregatedOverviewRenderer(category);
	}
	
	@Override
	protected boolean isValidAggregation(Aggregation aggregation) {
		// Only an aggregation of exactly this aggregator class matches; a subclass,
		// such as another plugin's aggregator built on it, belongs to its own tab.
		return aggregation.getClass() == PMDAggregator.class;
	}

}
