/*
 * Table renderer for the NUnit aggregation overview; after the base constructor takes the
 * category, it initialises from the class resource named by this class literal.
 */
package com.welremex.quickbuild.plugin.report.nunit.aggregation;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationTableRenderer;

public class NUnitAggregationOverviewRenderer extends AggregationTableRenderer {

	private static final long serialVersionUID = 1L;

	public NUnitAggregationOverviewRenderer(ReportCategory category) {
		super(category);
		
		initFromClassResource(NUnitAggregationOverviewRenderer.class);
	}

}
