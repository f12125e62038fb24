/*
 * Renders the Cobertura aggregation overview through the generic aggregation table renderer,
 * passing the category to it and then calling initFromClassResource with this class.
 */
package com.welremex.quickbuild.plugin.report.cobertura.aggregation;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationTableRenderer;

public class CoberturaAggregationOverviewRenderer extends AggregationTableRenderer {

	private static final long serialVersionUID = 1L;

	public CoberturaAggregationOverviewRenderer(ReportCategory category) {
		super(category);
		initFromClassResource(CoberturaAggregationOverviewRenderer.class);
	}

}
