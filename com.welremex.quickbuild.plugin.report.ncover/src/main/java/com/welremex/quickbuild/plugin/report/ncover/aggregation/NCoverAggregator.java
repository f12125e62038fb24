/*
 * Merges NCover coverage rows from several report sets into one aggregated row, and reads
 * aggregated overview stats back from the category database. Each source row is folded into the
 * destination column by column, keeping the maximum for percentages and peaks and summing counts.
 * The coverage ratios are then recomputed from the merged counts. The overview update afterwards
 * turns the summed ccavg into an average over the report sets.
 */
package com.welremex.quickbuild.plugin.report.ncover.aggregation;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.contribution.aggregation.ReportAggregator;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datastore.DbStore;
import com.welremex.quickbuild.plugin.report.engine.datastore.SqlBuilder;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Restrictions;
import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.ncover.NCoverHelper;
import com.welremex.quickbuild.plugin.report.ncover.NCoverPlugin;

import java.io.File;
import java.util.List;
import java.util.Map;

@Editable(name="NCover Report")
public class NCoverAggregator extends ReportAggregator {
	
	private static final long serialVersionUID = 1L;

	@Override
	public ReportCategory getCategory() {
		return ReportHelper.getCategory(NCoverPlugin.class);
	}

	/**
	 * Keeps the larger of the two values in dest, e.g. source 0.8 and dest 0.6 leave 0.8.
	 */
	static void bigger(String column, DataRow source, DataRow dest) {
		double s = source.getDouble(column);
		double d = dest.getDouble(column);
		dest.setValue(column, Math.max(s, d));
	}

	/**
	 * Adds source into dest, e.g. 120 and 80 give 200.
	 */
	static void sum(String column, DataRow source, DataRow dest) {
		double s = source.getDouble(column);
		double d = dest.getDouble(column);
		dest.setValue(column, s + d);
	}

	@Override
	protected void aggregateOverview(DataRow sourceRow, DataRow destRow) {
		bigger("acp", sourceRow, destRow);
		bigger("afp", sourceRow, destRow);
		bigger("abp", sourceRow, destRow);
		bigger("acc", sourceRow, destRow);
		// ccavg is summed here, not maxed, so that updateOverviewRow can divide the total by the
		// report-set count.
		sum("ccavg", sourceRow, destRow);
		bigger("ccmax", sourceRow, destRow);
		bigger("mvc", sourceRow, destRow);
		sum("ubp", sourceRow, destRow);
		sum("ul", sourceRow, destRow);
		sum("um", sourceRow, destRow);
		sum("usp", sourceRow, destRow);
		sum("vbp", sourceRow, destRow);
		sum("vl", sourceRow, destRow);
		sum("vsp", sourceRow, destRow);
		sum("vm", sourceRow, destRow);
		sum("svc", sourceRow, destRow);
		sum("namespaces", sourceRow, destRow);
		sum("classes", sourceRow, destRow);
		sum("methods", sourceRow, destRow);
		
		// These run after every count column has been merged, so the ratios come from the totals
		// rather than from either single row.
		destRow.setValue("symbolCoverage", NCoverHelper.getSymbolCoverage(destRow));
		destRow.setValue("branchCoverage", NCoverHelper.getBranchCoverage(destRow));
		destRow.setValue("methodCoverage", NCoverHelper.getMethodCoverage(destRow));
	}

	/**
	 * Override this method to calculate average cc from sum.
	 */
	@Override
	protected void updateOverviewRow(Build build, List<String> reportsets, DataRow destRow) {
		// The base update runs first, and the ccavg it leaves is then divided by the report-set
		// count, e.g. a sum of 6.0 over 3 report sets becomes 2.0.
		super.updateOverviewRow(build, reportsets, destRow);

		double ccavg = destRow.getDouble("ccavg");
		destRow.setValue("ccavg", ccavg/reportsets.size());
	}

	@Override
	protected Map<String, Object> getOverviewStats(Build build, File aggregationDir) {
		ReportCategory category = getCategory();
		CategoryDb db = category.getCategoryDb(aggregationDir);
		try {
			// Read-only mode, with a tag naming the caller.
			db.open(DbStore.Mode.READ_ONLY, "NCoverAggregator::getOverviewStats");
			
			SqlBuilder query = SqlBuilder.query();
			query.select(NCoverHelper.getStatsQuery().getSelectColumns())
				.from("agg_overview");
			// Limits rows to days on or before the build's end date.
			query.where(Restrictions.le("day", build.getEndDate()));
			
			return db.queryForMap(query);
		} finally {
			// The finally block closes the database whether the query returns or throws.
			db.close();
		}
	}

	@Override
	protected void updateStatsRow(DataRow destRow) {
		// The ratios are derived again from the counts the base update left in the row.
		super.updateStatsRow(destRow);

		destRow.setValue("symbolCoverage", NCoverHelper.getSymbolCoverage(destRow));
		destRow.setValue("branchCoverage", NCoverHelper.getBranchCoverage(destRow));
		destRow.setValue("methodCoverage", NCoverHelper.getMethodCoverage(destRow));
	}

}
