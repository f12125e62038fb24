/*
 * Renders Cobertura aggregation statistics through the generic aggregation stats renderer, passing
 * the category to it and then calling initFromClassResource with this class.
 */
package com.welremex.quickbuild.plugin.report.cobertura.aggregation;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationStatsRenderer;

public class CoberturaAggregationStatsRenderer extends AggregationStatsRenderer {

	private static final long serialVersionUID = 1L;

	public CoberturaAggregationStatsRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(CoberturaAggregationStatsRenderer.class);
	}

}
