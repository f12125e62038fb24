/*
 * Aggregation table renderer for a category that takes its setup from the class resource tied to
 * JacocoAggregationOverviewRenderer, loaded after the base constructor.
 */
package com.welremex.quickbuild.plugin.report.jacoco.aggregation;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationTableRenderer;

public class JacocoAggregationOverviewRenderer extends AggregationTableRenderer {

	private static final long serialVersionUID = 1L;

	public JacocoAggregationOverviewRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(JacocoAggregationOverviewRenderer.class);
	}
}
