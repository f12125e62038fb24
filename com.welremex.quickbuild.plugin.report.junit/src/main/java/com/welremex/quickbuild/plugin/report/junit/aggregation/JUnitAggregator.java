/*
 * Aggregates JUnit report rows across report sets. The base aggregator merges each overview and
 * stats row, and then this class sets success_rate again from the merged counts.
 */
package com.welremex.quickbuild.plugin.report.junit.aggregation;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.contribution.aggregation.ReportAggregator;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.MathUtils;
import com.welremex.quickbuild.plugin.report.junit.JUnitPlugin;

@Editable(name="JUnit Report")
public class JUnitAggregator extends ReportAggregator {

	private static final long serialVersionUID = 1L;

	@Override
	public ReportCategory getCategory() {
		return ReportHelper.getCategory(JUnitPlugin.class);
	}

	/**
	 * Takes success_rate from the tests and successes counts already in the row. For example, 45
	 * successes out of 50 tests gives 0.9. A zero test count is left to MathUtils.divide.
	 */
	static void setSuccessRate(DataRow destRow) {
		int tests = destRow.getInt("tests");
		int successes = destRow.getInt("successes");
		double success_rate = MathUtils.divide(successes, tests);
		destRow.setValue("success_rate", success_rate);		
	}
	
	@Override
	protected void aggregateOverview(DataRow sourceRow, DataRow destRow) {
		// This call must run first, so the counts are merged before the rate is taken from them.
		super.aggregateOverview(sourceRow, destRow);
		setSuccessRate(destRow);
	}

	@Override
	protected void updateStatsRow(DataRow destRow) {
		super.updateStatsRow(destRow);
		setSuccessRate(destRow);
	}

}
