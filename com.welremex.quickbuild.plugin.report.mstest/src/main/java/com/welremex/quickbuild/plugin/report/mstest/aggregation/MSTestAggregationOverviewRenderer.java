/*
 * Table renderer for the MSTest aggregation overview. It keeps the behaviour of
 * AggregationTableRenderer and then runs class-resource initialization for its own class.
 */
package com.welremex.quickbuild.plugin.report.mstest.aggregation;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationTableRenderer;

public class MSTestAggregationOverviewRenderer extends AggregationTableRenderer {

	private static final long serialVersionUID = 1L;

	public MSTestAggregationOverviewRenderer(ReportCategory category) {
		super(category);
		
		// Passing this subclass instead of the parent makes the initialization resolve against
		// MSTestAggregationOverviewRenderer.
		initFromClassResource(MSTestAggregationOverviewRenderer.class);
	}

}
