/*
 * Aggregates MSTest report rows with the inherited ReportAggregator logic. After the base step, it
 * recomputes success_rate on each aggregated overview row and each stats row from that row's own
 * tests and failures counts, rather than carrying a rate over from the source rows.
 */
package com.welremex.quickbuild.plugin.report.mstest.aggregation;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.contribution.aggregation.ReportAggregator;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.MathUtils;
import com.welremex.quickbuild.plugin.report.mstest.MSTestPlugin;

@Editable(name="MSTest Report")
public class MSTestAggregator extends ReportAggregator {

	private static final long serialVersionUID = 1L;

	@Override
	public ReportCategory getCategory() {
		return ReportHelper.getCategory(MSTestPlugin.class);
	}
	
	/**
	 * Reads the destination row's tests and failures and stores (tests - failures) / tests as
	 * success_rate, overwriting any earlier value.
	 */
	static void setSuccessRate(DataRow destRow) {
		int tests = destRow.getInt("tests");
		int failures = destRow.getInt("failures");
		// Example: 10 tests and 2 failures give 8 / 10 = 0.8; a row with zero tests is left to
		// MathUtils.divide.
		double success_rate = MathUtils.divide((tests - failures), tests);
		destRow.setValue("success_rate", success_rate);
	}

	@Override
	protected void aggregateOverview(DataRow sourceRow, DataRow destRow) {
		// The base aggregation runs first so that setSuccessRate reads the counts it leaves in
		// destRow.
		super.aggregateOverview(sourceRow, destRow);
		setSuccessRate(destRow);
	}

	@Override
	protected void updateStatsRow(DataRow destRow) {
		// The same order holds here: the base stats update comes before the rate is recomputed
		// from its counts.
		super.updateStatsRow(destRow);
		setSuccessRate(destRow);
	}
}
