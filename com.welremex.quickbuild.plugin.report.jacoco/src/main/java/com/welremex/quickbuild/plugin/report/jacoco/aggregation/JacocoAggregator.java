/*
 * Aggregation for JaCoCo reports that sums a Total and a Covered column for each CounterType
 * value. It then recomputes each counter's Coverage from those sums in both overview and stats
 * rows, because coverage ratios cannot simply be added. The category is looked up from
 * JacocoPlugin through ReportHelper.
 */
package com.welremex.quickbuild.plugin.report.jacoco.aggregation;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.contribution.aggregation.ReportAggregator;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.MathUtils;
import com.welremex.quickbuild.plugin.report.jacoco.JacocoPlugin;
import com.welremex.quickbuild.plugin.report.jacoco.parser.CounterType;

import java.util.List;

import com.google.common.collect.Lists;

@Editable(name="JaCoCo Report", description="Define aggregation for JaCoCo reports.")
public class JacocoAggregator extends ReportAggregator {

	private static final long serialVersionUID = 1L;

	@Override
	public ReportCategory getCategory() {
		return ReportHelper.getCategory(JacocoPlugin.class);
	}

	/**
	 * The total and covered counts of every JaCoCo counter, e.g. "lineTotal" and "lineCovered",
	 * as the stats report holds them; coverages are computed from the summed counts.
	 */
	@Override
	protected String[] getAggregateColumns() {
		List<String> columns = Lists.newArrayList();
		for (CounterType each : CounterType.values()) {
			// Column names come from the lower-cased enum name, so the enum constants and the
			// stats report's columns must agree.
			columns.add(each.name().toLowerCase() + "Total");
			columns.add(each.name().toLowerCase() + "Covered");
		}
		return columns.toArray(new String[columns.size()]);
	}

	@Override
	protected void aggregateOverview(DataRow sourceRow, DataRow destRow) {
		// The base class sums first, so setCoverages divides the summed counts; in the other order
		// it would divide the counts from before this source row was added.
		super.aggregateOverview(sourceRow, destRow);
		setCoverages(destRow);
	}

	@Override
	protected void updateStatsRow(DataRow destRow) {
		// Same order as above: sums are updated before the coverages are derived from them.
		super.updateStatsRow(destRow);
		setCoverages(destRow);
	}

	/**
	 * The coverage of every counter from its summed covered and total counts.
	 */
	static void setCoverages(DataRow row) {
		for (CounterType each : CounterType.values()) {
			String name = each.name().toLowerCase();
			// Each coverage, e.g. lineCoverage, is lineCovered divided by lineTotal through
			// MathUtils.divide.
			row.setValue(name + "Coverage", MathUtils.divide(row.getLong(name + "Covered"), row.getLong(name + "Total")));
		}
	}
}
