/*
 * Supplies the TestNG aggregation overview table by reusing the generic aggregation table renderer
 * and initializing it through initFromClassResource with this class.
 */
package com.welremex.quickbuild.plugin.report.testng.aggregation;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationTableRenderer;

public class TestNGAggregationOverviewRenderer extends AggregationTableRenderer {

	private static final long serialVersionUID = 1L;

	public TestNGAggregationOverviewRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(TestNGAggregationOverviewRenderer.class);
	}
	
}
