/*
 * Stats renderer for aggregated PMD data, bound to the given category and configured from the
 * class resource tied to this class.
 */
package com.welremex.quickbuild.plugin.report.pmd.aggregation;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationStatsRenderer;

public class PMDAggregationStatsRenderer extends AggregationStatsRenderer {

	private static final long serialVersionUID = 1L;

	public PMDAggregationStatsRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(PMDAggregationStatsRenderer.class);
	}
}
