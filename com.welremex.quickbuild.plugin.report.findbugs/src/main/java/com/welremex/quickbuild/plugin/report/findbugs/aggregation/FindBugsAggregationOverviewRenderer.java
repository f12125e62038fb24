/*
 * Aggregation table renderer for a category that takes its setup from the class resource tied to
 * FindBugsAggregationOverviewRenderer, loaded after the base constructor.
 */
package com.welremex.quickbuild.plugin.report.findbugs.aggregation;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationTableRenderer;

public class FindBugsAggregationOverviewRenderer extends AggregationTableRenderer {

	private static final long serialVersionUID = 1L;

	public FindBugsAggregationOverviewRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(FindBugsAggregationOverviewRenderer.class);
	}
}
