/*
 * An aggregation stats renderer for the given category, whose configuration is read through
 * initFromClassResource with this class as the resource anchor once super(category) has run.
 */
package com.welremex.quickbuild.plugin.report.busted.aggregation;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationStatsRenderer;

public class BustedAggregationStatsRenderer extends AggregationStatsRenderer {

	private static final long serialVersionUID = 1L;

	public BustedAggregationStatsRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(BustedAggregationStatsRenderer.class);
	}

}
