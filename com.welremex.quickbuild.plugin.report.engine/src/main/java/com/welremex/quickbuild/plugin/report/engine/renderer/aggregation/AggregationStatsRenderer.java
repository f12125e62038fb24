/*
 * Statistics renderer for aggregation report sets. The constructor attaches a data source over the
 * category's agg_stats data and sets the AGGREGATION_STATS mode. createReportPanel returns the
 * simple panel in simple mode and the full AggregationStatsPanel otherwise.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.aggregation;

import com.welremex.quickbuild.plugin.report.engine.datastore.ReportDataSource;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

public class AggregationStatsRenderer extends StatisticsRenderer {

	private static final long serialVersionUID = 1L;
	
	public AggregationStatsRenderer(ReportCategory category) {
		super(category);
		ReportDataSource rds = new ReportDataSource(category, "agg_stats");
		setDataSource(rds);
		setMode(RendererMode.AGGREGATION_STATS);
	}

	@Override
	public String getType() {
		// Matches the mode name set in the constructor.
		return "AGGREGATION_STATS";
	}
	
	@Override
	public Panel createReportPanel(String id, IModel<RendererContext> model) {
		if (isSimpleMode()) {
			return new SimpleAggregationStatsPanel(id, this, model);
		}
		return new AggregationStatsPanel(id, this, model);
	}
}
