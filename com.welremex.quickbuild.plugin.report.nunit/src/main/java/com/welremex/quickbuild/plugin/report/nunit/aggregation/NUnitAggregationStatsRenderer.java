/*
 * Stats renderer for NUnit aggregations; after the base constructor takes the category, it
 * initialises from the class resource named by this class literal, not getClass().
 */
package com.welremex.quickbuild.plugin.report.nunit.aggregation;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationStatsRenderer;

public class NUnitAggregationStatsRenderer extends AggregationStatsRenderer {

	private static final long serialVersionUID = 1L;

	public NUnitAggregationStatsRenderer(ReportCategory category) {
		super(category);
		
		initFromClassResource(NUnitAggregationStatsRenderer.class);
	}

}
