/*
 * Aggregator for EMMA coverage reports. The base aggregator combines the count columns named by
 * getAggregateColumns, and each hook here then rewrites the four coverage ratios from the combined
 * counts. It does this for overview rows and stats rows alike. Coverage columns are not in the
 * aggregate list, so a ratio never comes from merged ratios: it is always derived again from
 * totals.
 */
package com.welremex.quickbuild.plugin.report.emma.aggregation;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.emma.EMMAPlugin;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.contribution.aggregation.ReportAggregator;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.MathUtils;

import java.util.Map;

import org.apache.commons.collections.MapUtils;

@Editable(name="EMMA Report")
public class EMMAAggregator extends ReportAggregator {

	private static final long serialVersionUID = 1L;

	@Override
	public ReportCategory getCategory() {
		return ReportHelper.getCategory(EMMAPlugin.class);		
	}

	/**
	 * Reads both counts as ints from the row and returns MathUtils.divide(detected, total); for
	 * example, classDetected 3 and classTotal 4 give the ratio of 3 to 4.
	 */
	static double getCoverage(DataRow row, String totalColumn, 
			String detectedColumn) {
		int total = row.getInt(totalColumn);
		int detected = row.getInt(detectedColumn);
		return MathUtils.divide(detected, total);
	}

	/**
	 * Same ratio for a plain map, where a missing or non-numeric key counts as 0 through
	 * MapUtils.getIntValue.
	 */
	static double getCoverage(Map<String, Object> map, String totalColumn, 
			String detectedColumn) {
		int total = MapUtils.getIntValue(map, totalColumn, 0);
		int detected = MapUtils.getIntValue(map, detectedColumn, 0);
		return MathUtils.divide(detected, total);
	}
	
	/**
	 * Overwrites the class, method, block and line coverage columns from the row's own detected
	 * and total counts, so the row's counts must already be final before this is called.
	 */
	static void updateRow(DataRow destRow) {
		destRow.setValue("classCoverage", getCoverage(
				destRow, "classTotal", 
				"classDetected"));

		destRow.setValue("methodCoverage", getCoverage(
				destRow, "methodTotal", 
				"methodDetected"));

		destRow.setValue("blockCoverage", getCoverage(
				destRow, "blockTotal", 
				"blockDetected"));

		destRow.setValue("lineCoverage", getCoverage(
				destRow, "lineTotal", 
				"lineDetected"));
	}
		
	@Override
	protected void aggregateOverview(DataRow sourceRow, DataRow destRow) {
		// The base step runs first so the counts are combined before the ratios are recomputed;
		// reversing the order would leave ratios from the old counts.
		super.aggregateOverview(sourceRow, destRow);

		updateRow(destRow);
	}

	@Override
	protected void updateStatsRow(DataRow row) {
		// As in aggregateOverview, the counts are settled by the base class before the ratios are
		// derived from them.
		super.updateStatsRow(row);

		updateRow(row);
	}

	/**
	 * Only raw counts are listed, since combining ratios directly would be wrong; coverage is
	 * recomputed afterwards in updateRow.
	 */
	@Override
	protected String[] getAggregateColumns() {
		return new String[] { 
				"packagesTotal",
				"classDetected", 
				"classTotal",
				"methodDetected", 
				"methodTotal",  
				"blockDetected",
				"blockTotal",
				"lineDetected",
				"lineTotal"
		};
	}

}
