/*
 * Provides a gadget that shows a TestNG overview across aggregated results. It builds its renderer
 * for the report category looked up from TestNGPlugin, and it accepts only aggregations produced
 * by TestNGAggregator.
 */
package com.welremex.quickbuild.plugin.report.testng.gadget;

import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.AggregatedReportGadget;
import com.welremex.quickbuild.plugin.report.testng.TestNGPlugin;
import com.welremex.quickbuild.plugin.report.testng.aggregation.TestNGAggregator;

@Editable(name="TestNG Aggregated Overview", category="Unit Test Reports")
public class TestNGAggregatedOverviewGadget extends AggregatedReportGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected AbstractRenderer createRenderer() {
		// A new renderer is built for the TestNG category on every call.
		ReportCategory category = ReportHelper.getCategory(TestNGPlugin.class);
		return new TestNGAggregatedOverviewRenderer(category);
	}

	@Override
	protected boolean isValidAggregation(Aggregation aggregation) {
		// The exact runtime class is compared, so a subclass of TestNGAggregator is rejected, and
		// a null aggregation would throw a NullPointerException.
		return aggregation.getClass() == TestNGAggregator.class;
	}

}
