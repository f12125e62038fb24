/*
 * Aggregation stats renderer whose constructor, right after the superclass one, loads metadata
 * from this class's own resource; it adds no other behaviour.
 */
package com.welremex.quickbuild.plugin.report.xunit.aggregator;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationStatsRenderer;

public class XUnitAggregationStatsRenderer extends AggregationStatsRenderer {

	private static final long serialVersionUID = 1L;
	
	public XUnitAggregationStatsRenderer(ReportCategory category) {
		super(category);
		onInitialize();
	}

	protected void onInitialize() {
		// initialize meta resource
		initFromClassResource(XUnitAggregationStatsRenderer.class);
	}
}
