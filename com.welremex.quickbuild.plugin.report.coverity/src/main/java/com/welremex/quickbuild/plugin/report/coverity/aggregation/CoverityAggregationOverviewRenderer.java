/*
 * Renders the aggregated Coverity overview as a table over the given category, then configures
 * itself from a resource tied to this class. CoverityPlugin uses it in the aggregation overview.
 */
package com.welremex.quickbuild.plugin.report.coverity.aggregation;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationTableRenderer;

public class CoverityAggregationOverviewRenderer extends AggregationTableRenderer {

	private static final long serialVersionUID = 1L;

	public CoverityAggregationOverviewRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(CoverityAggregationOverviewRenderer.class);
	}
}
