/*
 * Configures an overview renderer for aggregated coverage statistics instead of single-build data.
 * All setup is done once in the constructor, after the parent constructor has set the category.
 */
package com.welremex.quickbuild.plugin.report.cobertura.gadget;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.cobertura.renderer.OverviewRenderer;
import com.welremex.quickbuild.plugin.report.engine.datastore.ReportDataSource;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;

@Editable(name="Cobertura Aggregated Overview", category="Code Coverage Reports")
public class CoberturaAggregatedOverviewRenderer extends OverviewRenderer {

	private static final long serialVersionUID = 1L;

	public CoberturaAggregatedOverviewRenderer(ReportCategory category) {
		super(category);
		
		ReportDataSource rds = getDataSource();
		// Rows are read from the agg_overview source rather than the renderer's default one.
		rds.setFrom("agg_overview");
		
		this.setCalcStats(true);
		this.setUseDefaultStats();
		// Trend display is off and the mode is aggregation overview, so the gadget shows the
		// aggregated figures without a trend.
		this.setDisplayTrend(false);
		this.setMode(RendererMode.AGGREGATION_OVERVIEW);
		this.setCss("gadget-stats");
	}
}
