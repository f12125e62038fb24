/*
 * Table renderer for the changes aggregation overview, which passes its category to the base class
 * and then loads its setup through initFromClassResource keyed by this class.
 */
package com.welremex.quickbuild.plugin.report.changes.aggregation;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationTableRenderer;

public class ChangesAggregationOverviewRenderer 
		extends AggregationTableRenderer {

	private static final long serialVersionUID = 1L;

	public ChangesAggregationOverviewRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(ChangesAggregationOverviewRenderer.class);
	}

}
