/*
 * Aggregates report rows for this plugin's category. After each base overview or stats
 * aggregation, it recomputes success_rate from the aggregated runs and failures, because a ratio
 * cannot simply be summed across rows.
 */
package com.welremex.quickbuild.plugin.report.mbunit.aggregation;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.contribution.aggregation.ReportAggregator;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.MathUtils;
import com.welremex.quickbuild.plugin.report.mbunit.MBUnitPlugin;

@Editable(name="MBUnit Report")
public class MBUnitAggregator extends ReportAggregator {

	private static final long serialVersionUID = 1L;

	@Override
	public ReportCategory getCategory() {
		return ReportHelper.getCategory(MBUnitPlugin.class);
	}

	/**
	 * Reads runs and failures from the row and stores their success ratio in the same row; for
	 * example, runs 10 and failures 2 give 8 / 10 = 0.8.
	 */
	static void setSuccessRate(DataRow destRow) {
		int tests = destRow.getInt("runs");
		int failures = destRow.getInt("failures");
		double success_rate = MathUtils.divide(tests-failures, tests);
		destRow.setValue("success_rate", success_rate);
	}

	@Override
	protected void aggregateOverview(DataRow sourceRow, DataRow destRow) {
		// The base aggregation must run first so that runs and failures already hold the combined
		// values before the rate is derived from them.
		super.aggregateOverview(sourceRow, destRow);
		setSuccessRate(destRow);
	}

	@Override
	protected void updateStatsRow(DataRow destRow) {
		super.updateStatsRow(destRow);
		setSuccessRate(destRow);
	}

}
