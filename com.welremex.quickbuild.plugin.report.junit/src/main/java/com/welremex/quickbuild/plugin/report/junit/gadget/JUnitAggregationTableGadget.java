/*
 * Offers a gadget that shows aggregated JUnit results as an overview table, and accepts only
 * aggregations created by JUnitAggregator. It matches the aggregated pie chart gadget in every
 * respect except the renderer it builds.
 */
package com.welremex.quickbuild.plugin.report.junit.gadget;

import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.AggregatedReportGadget;
import com.welremex.quickbuild.plugin.report.junit.JUnitPlugin;
import com.welremex.quickbuild.plugin.report.junit.aggregation.JUnitAggregationOverviewRenderer;
import com.welremex.quickbuild.plugin.report.junit.aggregation.JUnitAggregator;

@Editable(name="JUnit Aggregation Table", category="Unit Test Reports")
public class JUnitAggregationTableGadget extends AggregatedReportGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected AbstractRenderer createRenderer() {
		// Each call builds a new overview table renderer bound to the JUnit plugin's category.
		ReportCategory category = ReportHelper.getCategory(JUnitPlugin.class);
		return new JUnitAggregationOverviewRenderer(category);
	}

	@Override
	protected boolean isValidAggregation(Aggregation aggregation) {
		// The check uses getClass() rather than instanceof, so only the exact JUnitAggregator
		// class passes. A subclass instance, or any other aggregation, makes this return false.
		return aggregation.getClass() == JUnitAggregator.class;
	}
	
	
}
