/*
 * Draws a compact stats table for the aggregated NCover overview without a trend column. Its one
 * query folds rows together in SQL: it averages the coverage percentages and ccavg, takes the
 * maximum of ccmax and mvc, and sums the counts.
 */
package com.welremex.quickbuild.plugin.report.ncover.gadget;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.datastore.StatsQuery;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;
import com.welremex.quickbuild.plugin.report.engine.renderer.statstable.StatsTablePanel;
import com.welremex.quickbuild.plugin.report.engine.renderer.statstable.StatsTableRenderer;

import java.util.List;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

public class NCoverAggregatedOverviewRenderer extends StatsTableRenderer {

	private static final long serialVersionUID = 1L;

	public NCoverAggregatedOverviewRenderer(ReportCategory category) {
		super(category);
		
		initFromClassResource(NCoverAggregatedOverviewRenderer.class);
		
		// Stats calculation is turned on, the trend is hidden, the aggregation overview mode is
		// set and the gadget-stats CSS class is used.
		setCalcStats(true);
		setDisplayTrend(false);
		setMode(RendererMode.AGGREGATION_OVERVIEW);
		setCss("gadget-stats");
	}

	@Override
	public Panel createReportPanel(String id, IModel<RendererContext> model) {
		return new StatsTablePanel(id, this, model) {
			
			private static final long serialVersionUID = 1L;

			@Override
			protected List<StatsQuery> getStatsQueries() {
				// Each column keeps its own name through AS, so cells still find their values.
				StatsQuery query = new StatsQuery();
				query.setSelectColumns(new String[] {
						"AVG(acp) AS acp", 
						"AVG(afp) AS afp", 
						"AVG(abp) AS abp", 
						"AVG(acc) AS acc", 
						"AVG(ccavg) AS ccavg", 
						"MAX(ccmax) AS ccmax",
						"MAX(mvc) AS mvc",
						"SUM(ubp) AS ubp",
						"SUM(ul) AS ul",
						"SUM(um) AS um",
						"SUM(usp) AS usp",
						"SUM(vbp) AS vbp",
						"SUM(vl) AS vl",
						"SUM(vsp) AS vsp",
						"SUM(vm) AS vm",
						"SUM(svc) AS svc",
						"SUM(namespaces) AS namespaces",
						"SUM(classes) AS classes",
						"SUM(methods) AS methods"});
				
				return Lists.newArrayList(query);
			}
			
		};
	}

}
