/*
 * Builds the per-build "stats" report for this report category during a data upgrade, and routes
 * the first migration step to the inherited XML-to-H2 conversion. buildStats3To4 is an override
 * hook: it fills one row from the category's default stats over "packagestats", stamps it with the
 * build id, derives a density figure and saves it back through the same CategoryDb.
 */
package com.welremex.quickbuild.plugin.report.findbugs.migration;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Filter;
import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.migration.MigrationContext;
import com.welremex.quickbuild.plugin.report.engine.migration.ReportCategoryMigrator;
import com.welremex.quickbuild.plugin.report.engine.util.MathUtils;

import java.util.Map;
import java.util.Stack;

public class FindBugsMigrator extends ReportCategoryMigrator {

	/**
	 * Hands the whole first step to the inherited migrateFromXMLToH2; the versions stack is not
	 * read here.
	 */
	private void migrate1(MigrationContext context, Stack<Integer> versions) {
		migrateFromXMLToH2(context);
	}
	
	@Override
	protected void buildStats3To4(MigrationContext context, CategoryDb db) {
		ReportCategory category = db.getCategory();
		DataReport statsReport = category.createReport("stats");
		DataRow statsRow = statsReport.addRow();
		
		// Totals come from the "packagestats" report; the filter array is empty rather than null.
		Map<String, Object> defaultStats = category.getDefaultStats(
				db, 
				"packagestats", 
				new Filter[0]);
		statsRow.fromMap(defaultStats);
		// Set after fromMap so this build id replaces any buildId key copied from the default
		// stats.
		statsRow.setValue("buildId", context.getBuild().getId());
		int codeSize = statsRow.getInt("codeSize");
		
		// Multiplying by 1000.0 first makes the division floating-point: 5 violations over a
		// codeSize of 2000 gives 5000.0 / 2000 = 2.5.
		double density = MathUtils.divide(statsRow.getInt("violations")*1000.0, codeSize);
		statsRow.setValue("density", density);
		
		category.saveReport(db, statsReport);
	}
}
