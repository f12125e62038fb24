/*
 * Statistics renderer for aggregated EMMA data: it hands the report category to the base
 * aggregation stats renderer, then initializes itself from a resource tied to this class.
 */
package com.welremex.quickbuild.plugin.report.emma.aggregation;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationStatsRenderer;

public class EMMAAggregationStatsRenderer extends AggregationStatsRenderer {

	private static final long serialVersionUID = 1L;

	public EMMAAggregationStatsRenderer(ReportCategory category) {
		super(category);

		initFromClassResource(EMMAAggregationStatsRenderer.class);
	}

}
