/*
 * Stats renderer for aggregated changes, which passes its category to the base class and then
 * loads its setup through initFromClassResource keyed by this class.
 */
package com.welremex.quickbuild.plugin.report.changes.aggregation;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationStatsRenderer;

public class ChangesAggregationStatsRenderer 
		extends AggregationStatsRenderer {

	private static final long serialVersionUID = 1L;

	public ChangesAggregationStatsRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(ChangesAggregationStatsRenderer.class);
	}
}
