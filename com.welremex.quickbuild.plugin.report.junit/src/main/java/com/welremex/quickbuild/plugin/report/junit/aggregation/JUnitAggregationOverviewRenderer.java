/*
 * Table renderer for aggregated JUnit overview data. It passes the category to the aggregation
 * table base class, then initializes itself from resources tied to this class.
 */
package com.welremex.quickbuild.plugin.report.junit.aggregation;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationTableRenderer;

public class JUnitAggregationOverviewRenderer extends AggregationTableRenderer {

	private static final long serialVersionUID = 1L;

	public JUnitAggregationOverviewRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(JUnitAggregationOverviewRenderer.class);
	}

}
