/*
 * Aggregates NUnit report rows under the NUnit plugin's category. The base aggregator combines the
 * counts, and then success_rate is recomputed on each overview and stats destination row from
 * those combined counts, because a ratio cannot simply be summed.
 */
package com.welremex.quickbuild.plugin.report.nunit.aggregation;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.contribution.aggregation.ReportAggregator;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.MathUtils;
import com.welremex.quickbuild.plugin.report.nunit.NUnitPlugin;

@Editable(name="NUnit Report")
public class NUnitAggregator extends ReportAggregator {

	private static final long serialVersionUID = 1L;

	@Override
	public ReportCategory getCategory() {
		return ReportHelper.getCategory(NUnitPlugin.class);
	}

	/**
	 * Derives the rate from the row's already aggregated counts: tests 10 and failures 2 give
	 * divide(8, 10) = 0.8.
	 */
	static void setSuccessRate(DataRow destRow) {
		int tests = destRow.getInt("tests");
		int failures = destRow.getInt("failures");
		double success_rate = MathUtils.divide((tests - failures), tests);
		destRow.setValue("success_rate", success_rate);
	}
	
	@Override
	protected void aggregateOverview(DataRow sourceRow, DataRow destRow) {
		// The base call must run first so that setSuccessRate reads the updated totals.
		super.aggregateOverview(sourceRow, destRow);
		setSuccessRate(destRow);
	}
	
	@Override
	protected void updateStatsRow(DataRow destRow) {
		super.updateStatsRow(destRow);
		setSuccessRate(destRow);
	}
}
