/*
 * Creates the aggregation statistics renderer for the FxCop report category, then configures it
 * through initFromClassResource keyed on this class, once the base statistics renderer holds the
 * category.
 */
package com.welremex.quickbuild.plugin.report.fxcop.aggregation;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationStatsRenderer;

public class FxcopAggregationStatsRenderer extends AggregationStatsRenderer {

	private static final long serialVersionUID = 1L;
	
	public FxcopAggregationStatsRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(FxcopAggregationStatsRenderer.class);
	}
	
}
