/*
 * Table renderer for aggregated PMD overviews, bound to the given category and configured from the
 * class resource tied to this class.
 */
package com.welremex.quickbuild.plugin.report.pmd.aggregation;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationTableRenderer;

public class PMDAggregationOverviewRenderer extends AggregationTableRenderer {

	private static final long serialVersionUID = 1L;

	public PMDAggregationOverviewRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(PMDAggregationOverviewRenderer.class);
	}

}
