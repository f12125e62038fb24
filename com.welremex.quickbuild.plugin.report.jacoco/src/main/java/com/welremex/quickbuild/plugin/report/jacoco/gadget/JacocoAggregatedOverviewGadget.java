/*
 * Gadget for JaCoCo aggregation overviews: it renders with a JacocoAggregationOverviewRenderer on
 * the category looked up from JacocoPlugin, and accepts only aggregations whose class is exactly
 * JacocoAggregator.
 */
package com.welremex.quickbuild.plugin.report.jacoco.gadget;

import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.AggregatedReportGadget;
import com.welremex.quickbuild.plugin.report.jacoco.JacocoPlugin;
import com.welremex.quickbuild.plugin.report.jacoco.aggregation.JacocoAggregationOverviewRenderer;
import com.welremex.quickbuild.plugin.report.jacoco.aggregation.JacocoAggregator;

@Editable(name="JaCoCo Aggregated Overview", category="Code Coverage Reports")
public class JacocoAggregatedOverviewGadget extends AggregatedReportGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected AbstractRenderer createRenderer() {
		return new JacocoAggregationOverviewRenderer(ReportHelper.getCategory(JacocoPlugin.class));
	}

	@Override
	protected boolean isValidAggregation(Aggregation aggregation) {
		// Exact class comparison rejects subclasses of JacocoAggregator.
		return aggregation.getClass() == JacocoAggregator.class;
	}
}
