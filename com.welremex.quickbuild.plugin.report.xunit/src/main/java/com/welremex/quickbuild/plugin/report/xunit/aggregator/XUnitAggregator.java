/*
 * Base for test aggregators: after the inherited overview or stats aggregation fills a destination
 * row, it recomputes success_rate from that row's tests and failures counts. The category is found
 * through the plugin that declares the concrete aggregator class.
 */
package com.welremex.quickbuild.plugin.report.xunit.aggregator;

import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.contribution.AbstractReportPlugin;
import com.welremex.quickbuild.plugin.report.engine.contribution.aggregation.ReportAggregator;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.MathUtils;
import com.welremex.quickbuild.pluginsupport.Plugin;
import com.welremex.quickbuild.pluginsupport.PluginManager;

public abstract class XUnitAggregator extends ReportAggregator {

	private static final long serialVersionUID = 1L;

	protected Class<? extends AbstractReportPlugin> getPluginClass() {
		Plugin plugin =  PluginManager.instance.getDeclaringPlugin(getClass());
		return (Class<? extends AbstractReportPlugin>) plugin.getClass();
	}
	
	/**
	 * success_rate is (tests - failures) / tests via MathUtils.divide, so 10 tests with 2 failures
	 * gives 0.8.
	 */
	static void setSuccessRate(DataRow destRow) {
		int tests = destRow.getInt("tests");
		int failures = destRow.getInt("failures");
		double success_rate = MathUtils.divide(tests - failures, tests);
		destRow.setValue("success_rate", success_rate);
	}
	
	@Override
	protected void aggregateOverview(DataRow sourceRow, DataRow destRow) {
		// Runs after super so the rate uses the totals just aggregated into the destination row.
		super.aggregateOverview(sourceRow, destRow);
		setSuccessRate(destRow);
	}
	
	@Override
	protected void updateStatsRow(DataRow destRow) {
		super.updateStatsRow(destRow);
		setSuccessRate(destRow);
	}

	public ReportCategory getCategory() {
		return ReportHelper.getCategory(getPluginClass());
	}
}
