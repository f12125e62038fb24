/*
 * Adds nothing to the base aggregation stats renderer for the NCover category except loading
 * settings through initFromClassResource with its own class.
 */
package com.welremex.quickbuild.plugin.report.ncover.aggregation;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationStatsRenderer;

public class NCoverAggregationStatsRenderer extends AggregationStatsRenderer {

	private static final long serialVersionUID = 1L;

	public NCoverAggregationStatsRenderer(ReportCategory category) {
		super(category);
		
		initFromClassResource(NCoverAggregationStatsRenderer.class);
	}

}
