package com.welremex.quickbuild.plugin.report.checkstyle.gadget;

import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.checkstyle.CheckStylePlugin;
import com.welremex.quickbuild.plugin.report.checkstyle.aggregation.CheckStyleAggregator;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.AggregatedReportGadget;

@Editable(name="CheckStyle Aggregated Overview", category="Code Inspection Reports")
public class CheckStyleAggregatedOverviewGadget extends AggregatedReportGadget {

	private static final long serialVersionUID = 1L;

	protected AbstractRenderer createRenderer() {
		return new CheckStyleAggregatedPieChartRenderer(ReportHelper.getCategory(CheckStylePlugin.class));
	}

	protected boolean isValidAggregation(Aggregation aggregation) {
		return aggregation.getClass() == CheckStyleAggregator.class;
	}
	
}
