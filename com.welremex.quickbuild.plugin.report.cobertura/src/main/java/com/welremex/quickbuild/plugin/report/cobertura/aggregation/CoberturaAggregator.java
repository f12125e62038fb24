/*
 * Merges Cobertura coverage results into an aggregated overview table and a per-day stats table.
 * aggregateOverview folds each source row into a destination row, weighting complexity by method
 * count and recomputing coverage ratios from counts. aggregateStats totals the stored overview
 * into one row for the build's end day and replaces any earlier row for that day.
 */
package com.welremex.quickbuild.plugin.report.cobertura.aggregation;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.cobertura.CoberturaPlugin;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.contribution.aggregation.ReportAggregator;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datastore.DbStore;
import com.welremex.quickbuild.plugin.report.engine.datastore.SqlBuilder;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Filter;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Restrictions;
import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.MathUtils;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;

@Editable(name="Cobertura Report")
public class CoberturaAggregator extends ReportAggregator {

	private static final long serialVersionUID = 1L;

	@Override
	public ReportCategory getCategory() {
		return ReportHelper.getCategory(CoberturaPlugin.class); 
	}

	/**
	 * Complexity is kept as an average per method, so it is merged by weight: source 10 methods at
	 * 2.0 and destination 30 at 4.0 give (20 + 120) / 40 = 3.5.
	 */
	@Override
	protected void aggregateOverview(DataRow sourceRow, DataRow destRow) {
		super.aggregateOverview(sourceRow, destRow);
		int destMethods = destRow.getInt("methods");
		double sourceCNN = sourceRow.getDouble("methods") * sourceRow.getDouble("complexity");
		double destCNN = destMethods * destRow.getDouble("complexity");
		
		destMethods += sourceRow.getDouble("methods");
		// With zero methods on both sides the division is skipped and complexity is set to 0.
		double complexity = destMethods==0? 0: (sourceCNN + destCNN)/destMethods;
		
		destRow.setValue("methods", destMethods);
		destRow.setValue("complexity", complexity);
		
		// Coverage ratios are recomputed from the merged detected and total counts rather than
		// combined directly.
		int linesTotal = destRow.getInt("linesTotal");
		destRow.setValue("lineCoverage", MathUtils.divide(destRow.getInt("linesDetected"), linesTotal));
		
		int branchesTotal = destRow.getInt("branchesTotal");
		destRow.setValue("branchCoverage", MathUtils.divide(destRow.getInt("branchesDetected"), branchesTotal));		
	}	
	
	@Override
	protected void aggregateStats(Build build, File aggregationDir) {
		ReportCategory category = getCategory();
		
		CategoryDb db = category.getCategoryDb(aggregationDir);
		try {
			db.open(DbStore.Mode.READ_WRITE, "CoberturaAggregator::aggregateStats");
			
			DataReport report = category.createReport(getAggregationStatsReportName());
			DataRow row = report.addRow();
			// Truncating to midnight gives every build that ends on the same calendar day the same
			// stats key.
			Date day = DateUtils.truncate(build.getEndDate(), Calendar.DATE);
			row.setValue("day", day);
			
			DataReport overview = db.loadReport(getAggregationOverviewReportName(), new Filter[0]);
			double cnn = 0;
			for (DataRow each: overview.getRows()) {
				sumAndSet("packages", each, row);
				sumAndSet("classes", each, row);
				sumAndSet("methods", each, row);
				sumAndSet("linesDetected", each, row);
				sumAndSet("linesTotal", each, row);
				sumAndSet("branchesDetected", each, row);
				sumAndSet("branchesTotal", each, row);
				// Accumulates methods times average complexity so that dividing by the total
				// method count below yields a method-weighted average.
				cnn += each.getInt("methods") * each.getDouble("complexity");
			}
			row.setValue("lineCoverage", MathUtils.divide(row.getInt("linesDetected"), row.getInt("linesTotal")));
			row.setValue("branchCoverage", MathUtils.divide(row.getInt("branchesDetected"), row.getInt("branchesTotal")));
			row.setValue("complexity", MathUtils.divide(cnn, row.getInt("methods")));
			
			// Deleting the day's existing row before saving leaves a single stats row per day, so
			// a later build on that day replaces it.
			SqlBuilder sql = SqlBuilder
					.deleteFrom(getAggregationStatsReportName())
					.where(Restrictions.eq("day", day));
			
			db.update(sql);
			
			category.saveReport(db, report);
		} finally {
			db.close();
		}
	}
	
	/**
	 * Adds the source row's integer value for the column to the destination's current value and
	 * stores the sum in the destination.
	 */
	static void sumAndSet(String column, DataRow source, DataRow dest) {
		dest.setValue(column, source.getInt(column)+dest.getInt(column));
	}

	/**
	 * Methods and complexity are absent from this list because aggregateOverview merges them
	 * itself as a weighted pair.
	 */
	@Override
	protected String[] getAggregateColumns() {
		return new String[] {"packages","classes", "linesDetected", "linesTotal", 
				"branchesDetected", "branchesTotal", "branchCoverage", "lineCoverage"};
	}	
}
