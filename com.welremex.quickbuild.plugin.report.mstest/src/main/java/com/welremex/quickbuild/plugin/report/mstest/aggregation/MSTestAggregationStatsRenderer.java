/*
 * Stats renderer for MSTest aggregation. It keeps the behaviour of AggregationStatsRenderer and
 * then runs class-resource initialization for its own class.
 */
package com.welremex.quickbuild.plugin.report.mstest.aggregation;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationStatsRenderer;

public class MSTestAggregationStatsRenderer extends AggregationStatsRenderer {

	private static final long serialVersionUID = 1L;

	public MSTestAggregationStatsRenderer(ReportCategory category) {
		super(category);
		
		// Passing this subclass instead of the parent makes the initialization resolve against
		// MSTestAggregationStatsRenderer.
		initFromClassResource(MSTestAggregationStatsRenderer.class);
	}

}
