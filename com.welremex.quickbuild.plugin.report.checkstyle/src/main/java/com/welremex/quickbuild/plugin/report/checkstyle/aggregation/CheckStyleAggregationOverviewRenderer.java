package com.welremex.quickbuild.plugin.report.checkstyle.aggregation;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationTableRenderer;

public class CheckStyleAggregationOverviewRenderer extends AggregationTableRenderer {

	private static final long serialVersionUID = 1L;

	/**
	 * Passing this exact class ties the lookup of its renderer resource to this class's name and
	 * package.
	 */
	public CheckStyleAggregationOverviewRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(CheckStyleAggregationOverviewRenderer.class);
	}
}
