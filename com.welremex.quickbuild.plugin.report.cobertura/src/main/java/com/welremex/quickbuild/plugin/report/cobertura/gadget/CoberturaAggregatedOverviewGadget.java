/*
 * Supplies the dashboard gadget for aggregated Cobertura overviews. The base gadget asks
 * createRenderer for its content and asks isValidAggregation which aggregations it can show.
 */
package com.welremex.quickbuild.plugin.report.cobertura.gadget;

import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.cobertura.CoberturaPlugin;
import com.welremex.quickbuild.plugin.report.cobertura.aggregation.CoberturaAggregator;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.AggregatedReportGadget;

@Editable(name="Cobertura Aggregated Overview", category="Code Coverage Reports")
public class CoberturaAggregatedOverviewGadget extends AggregatedReportGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected AbstractRenderer createRenderer() {
		// The renderer is built for the report category registered under the Cobertura plugin
		// class, so it reads that plugin's stored report data.
		return new CoberturaAggregatedOverviewRenderer(ReportHelper.getCategory(CoberturaPlugin.class));
	}
	
	/**
	 * Only an aggregation of exactly this aggregator class matches; a subclass,
	 * such as another plugin's aggregator built on it, does not.
	 */
	@Override
	protected boolean isValidAggregation(Aggregation agg) {		
		return agg.getClass() == CoberturaAggregator.class;
	}
}
