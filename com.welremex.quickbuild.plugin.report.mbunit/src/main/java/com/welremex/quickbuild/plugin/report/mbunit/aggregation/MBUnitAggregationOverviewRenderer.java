/*
 * Table renderer for the aggregation overview of this plugin's report category; after the base
 * constructor takes the category, it calls initFromClassResource with this class.
 */
package com.welremex.quickbuild.plugin.report.mbunit.aggregation;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationTableRenderer;

public class MBUnitAggregationOverviewRenderer extends AggregationTableRenderer {

	private static final long serialVersionUID = 1L;

	public MBUnitAggregationOverviewRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(MBUnitAggregationOverviewRenderer.class);
	}
}
