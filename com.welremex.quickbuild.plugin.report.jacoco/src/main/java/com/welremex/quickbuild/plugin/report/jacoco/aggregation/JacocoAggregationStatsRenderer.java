/*
 * Aggregation stats renderer for a category that takes its setup from the class resource tied to
 * JacocoAggregationStatsRenderer, loaded after the base constructor.
 */
package com.welremex.quickbuild.plugin.report.jacoco.aggregation;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationStatsRenderer;

public class JacocoAggregationStatsRenderer extends AggregationStatsRenderer {

	private static final long serialVersionUID = 1L;

	public JacocoAggregationStatsRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(JacocoAggregationStatsRenderer.class);
	}
}
