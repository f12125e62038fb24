/*
 * Renders aggregated Coverity statistics for the given category, then configures itself from a
 * resource tied to this class. CoverityPlugin shows it in the Coverity Aggregated tab.
 */
package com.welremex.quickbuild.plugin.report.coverity.aggregation;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationStatsRenderer;

public class CoverityAggregationStatsRenderer extends AggregationStatsRenderer {

	private static final long serialVersionUID = 1L;

	public CoverityAggregationStatsRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(CoverityAggregationStatsRenderer.class);
	}
}
