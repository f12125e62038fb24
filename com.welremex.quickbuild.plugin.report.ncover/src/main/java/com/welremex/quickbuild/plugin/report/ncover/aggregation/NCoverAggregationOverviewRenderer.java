/*
 * Renders the NCover aggregation overview as an aggregation table whose rows come from the one
 * stats query NCoverHelper supplies. The constructor hands the report category to the base
 * renderer and then loads its class-resource settings. createReportPanel wraps both in an
 * anonymous AggregationTablePanel that changes only the query list.
 */
package com.welremex.quickbuild.plugin.report.ncover.aggregation;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.datastore.StatsQuery;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationTablePanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationTableRenderer;
import com.welremex.quickbuild.plugin.report.ncover.NCoverHelper;

import java.util.List;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

public class NCoverAggregationOverviewRenderer extends AggregationTableRenderer {

	private static final long serialVersionUID = 1L;

	public NCoverAggregationOverviewRenderer(ReportCategory category) {
		super(category);
		
		// Settings are loaded only after super(category) returns, so the base renderer already
		// holds the category.
		initFromClassResource(NCoverAggregationOverviewRenderer.class);
	}

	@Override
	public Panel createReportPanel(String id, IModel<RendererContext> model) {
		return new AggregationTablePanel(id, this, model) {

			private static final long serialVersionUID = 1L;

			@Override
			protected List<StatsQuery> getStatsQueries() {
				// A single-element list, so the table issues exactly one query, the NCover stats
				// query.
				return Lists.newArrayList(NCoverHelper.getStatsQuery());
			}
			
		};
	}
    
}
