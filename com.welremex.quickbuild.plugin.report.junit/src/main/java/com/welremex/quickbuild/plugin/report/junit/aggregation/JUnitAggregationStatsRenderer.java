/*
 * Stats renderer for aggregated JUnit data. It passes the category to the aggregation stats base
 * class, then initializes itself from resources tied to this class.
 */
package com.welremex.quickbuild.plugin.report.junit.aggregation;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationStatsRenderer;

public class JUnitAggregationStatsRenderer extends AggregationStatsRenderer {

	private static final long serialVersionUID = 1L;

	public JUnitAggregationStatsRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(JUnitAggregationStatsRenderer.class);
	}

}
