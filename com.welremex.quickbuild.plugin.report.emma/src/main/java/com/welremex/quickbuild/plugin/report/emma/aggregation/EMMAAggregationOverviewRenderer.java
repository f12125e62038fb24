/*
 * Table renderer for aggregated EMMA overview data: it hands the report category to the base
 * aggregation table renderer, then initializes itself from a resource tied to this class.
 */
package com.welremex.quickbuild.plugin.report.emma.aggregation;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationTableRenderer;

public class EMMAAggregationOverviewRenderer extends AggregationTableRenderer {

	private static final long serialVersionUID = 1L;

	public EMMAAggregationOverviewRenderer(ReportCategory category) {
		super(category);

		initFromClassResource(EMMAAggregationOverviewRenderer.class);
	}

}
