/*
 * Table panel for coverage reports that queries NCover's stats and, after loading, adds symbol,
 * branch and method coverage to the first stats row.
 */
package com.welremex.quickbuild.plugin.report.ncover.renderer;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportStats;
import com.welremex.quickbuild.plugin.report.engine.datastore.StatsQuery;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableReportPanel;
import com.welremex.quickbuild.plugin.report.ncover.NCoverHelper;

import java.util.List;

import org.apache.wicket.model.IModel;

public class CoverageReportPanel extends TableReportPanel {

	private static final long serialVersionUID = 1L;
	
	public CoverageReportPanel(String id, TableRenderer renderer, IModel<RendererContext> model) {
		super(id, renderer, model);
	}

	/**
	 * Replaces the inherited query list with the single query that NCoverHelper supplies.
	 */
	@Override
	protected List<StatsQuery> getStatsQueries() {
		return Lists.newArrayList(NCoverHelper.getStatsQuery());
	}

	@Override
	protected ReportStats loadReportStats() {
		ReportStats stats = super.loadReportStats();
		// An empty result is returned untouched; otherwise only row 0 gets the derived coverage
		// columns, computed after the superclass has loaded its counters.
		if (stats.isEmpty()) {
			return stats;
		} else {
			DataRow row = stats.getRow(0);
			row.setValue("symbolCoverage", NCoverHelper.getSymbolCoverage(row));
			row.setValue("branchCoverage", NCoverHelper.getBranchCoverage(row));
			row.setValue("methodCoverage", NCoverHelper.getMethodCoverage(row));
			return stats;
		}
	}
}
