package com.welremex.quickbuild.plugin.report.checkstyle.aggregation;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationStatsRenderer;

public class CheckStyleAggregationStatsRenderer extends AggregationStatsRenderer {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Passing this exact class ties the lookup of its renderer resource to this class's name and
	 * package.
	 */
	public CheckStyleAggregationStatsRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(CheckStyleAggregationStatsRenderer.class);
	}

}
