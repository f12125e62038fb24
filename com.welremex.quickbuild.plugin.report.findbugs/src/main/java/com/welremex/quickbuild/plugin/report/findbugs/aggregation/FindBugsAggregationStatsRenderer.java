/*
 * Aggregation stats renderer for a category that takes its setup from the class resource tied to
 * FindBugsAggregationStatsRenderer, loaded after the base constructor.
 */
package com.welremex.quickbuild.plugin.report.findbugs.aggregation;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationStatsRenderer;

public class FindBugsAggregationStatsRenderer extends AggregationStatsRenderer {

	private static final long serialVersionUID = 1L;

	public FindBugsAggregationStatsRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(FindBugsAggregationStatsRenderer.class);
	}
}
