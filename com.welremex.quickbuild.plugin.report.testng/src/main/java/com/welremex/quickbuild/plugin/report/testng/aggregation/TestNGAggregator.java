/*
 * Aggregates TestNG report rows by delegating to the base aggregator and then recomputing
 * success_rate on the destination row, both for overview rows and for stats rows.
 */
package com.welremex.quickbuild.plugin.report.testng.aggregation;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.contribution.aggregation.ReportAggregator;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.MathUtils;
import com.welremex.quickbuild.plugin.report.testng.TestNGPlugin;

@Editable(name="TestNG Report")
public class TestNGAggregator extends ReportAggregator {

	private static final long serialVersionUID = 1L;

	@Override
	public ReportCategory getCategory() {
		return ReportHelper.getCategory(TestNGPlugin.class);
	}
	
	/**
	 * Derives success_rate as (methods - errors) / methods from the counts currently in the row;
	 * for example, 40 methods with 4 errors gives 36 / 40 = 0.9.
	 */
	static void setSuccessRate(DataRow destRow) {
		int tests = destRow.getInt("methods");
		int errors = destRow.getInt("errors");
		double success_rate = MathUtils.divide(tests - errors, tests);
		destRow.setValue("success_rate", success_rate);
	}
	
	@Override
	protected void aggregateOverview(DataRow sourceRow, DataRow destRow) {
		// The base step runs first in both overrides, so the rate is computed from the counts the
		// base step leaves in destRow.
		super.aggregateOverview(sourceRow, destRow);
		setSuccessRate(destRow);
	}

	@Override
	protected void updateStatsRow(DataRow destRow) {
		super.updateStatsRow(destRow);
		setSuccessRate(destRow);
	}
	
}
