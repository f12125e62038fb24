/*
 * Sets up the table renderer for the aggregation overview and hands rendering to
 * AggregationTablePanel. The renderer reads the "agg_overview" source through the category, sorted
 * by day, and runs in aggregation overview mode.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.aggregation;

import com.welremex.quickbuild.plugin.report.engine.datastore.ReportDataSource;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

public class AggregationTableRenderer extends TableRenderer {

	private static final long serialVersionUID = 1L;
	
	public AggregationTableRenderer(ReportCategory category) {
		super(category);
		ReportDataSource rds = new ReportDataSource(category, "agg_overview");
		rds.setOrderBy("day");
		// The ascending flag is given as a string; "false" puts the most recent day first.
		rds.setAsc("false");
		setDataSource(rds);
		setMode(RendererMode.AGGREGATION_OVERVIEW);
	}

	@Override
	public Panel createReportPanel(String id, IModel<RendererContext> rendererContextModel) {
		// Passes itself as the renderer so the panel reads this data source and mode.
		return new AggregationTablePanel(id, this, rendererContextModel);	
	}

}
