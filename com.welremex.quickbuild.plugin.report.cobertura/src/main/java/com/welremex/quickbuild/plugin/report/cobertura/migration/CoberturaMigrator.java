/*
 * Migrates stored Cobertura report data to newer storage versions. buildStats3To4 loads the rows
 * from summary.xml in the category's database directory and sums their counts. It then derives
 * line and branch coverage and a method-weighted complexity from those totals. The result is saved
 * as one stats row carrying the current build's id. migrate1 moves XML-based data into H2.
 */
package com.welremex.quickbuild.plugin.report.cobertura.migration;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.migration.MigrationContext;
import com.welremex.quickbuild.plugin.report.engine.migration.ReportCategoryMigrator;

import java.io.File;
import java.util.Stack;

/**
 * Migrates stored Cobertura report data to newer storage versions.
 */
public class CoberturaMigrator extends ReportCategoryMigrator {

	/* 
	 * Moves the XML based report data into H2.
	 */
	private void migrate1(MigrationContext context, Stack<Integer> versions) {
		migrateFromXMLToH2(context);
	}

	@Override
	protected void buildStats3To4(MigrationContext context, CategoryDb db) {
		ReportCategory category = db.getCategory();
		
		// summary.xml
		DataReport oldSummary = category.createReport("stats");
		// The summary file sits directly in the category database directory; its rows supply the
		// counts that are totalled below.
		File summaryFile = new File(db.getDbDir(), "summary.xml");
		oldSummary.loadFromXML(summaryFile);
		
		// A separate report receives the result, so the loaded summary rows stay unchanged while
		// the new single row is built.
		DataReport statsReport = category.createReport("stats");
		DataRow dest = statsReport.addRow();
		
		// calculate stats from summary
		int packages = 0, classes = 0, methods = 0;
		int linesDetected = 0, linesTotal = 0;
		int branchesDetected = 0, branchesTotal = 0;
		double cnn = 0d;
		for (DataRow each : oldSummary.getRows()) {
			packages += each.getInt("packages");
			classes += each.getInt("classes");
			methods += each.getInt("methods");
			linesDetected += each.getInt("linesDetected");
			linesTotal += each.getInt("linesTotal");
			branchesDetected += each.getInt("branchesDetected");
			branchesTotal += each.getInt("branchesTotal");
			// Complexity is an average per method, so it is weighted by method count before
			// summing. Example: rows of 2.0 over 10 methods and 4.0 over 30 give cnn 140; dividing
			// by 40 methods gives 3.5.
			cnn += each.getDouble("complexity") * each.getInt("methods");
		}
		
		dest.setValue("buildId", context.getBuild().getId());
		dest.setValue("packages", packages);
		dest.setValue("classes", classes);
		dest.setValue("methods", methods);
		dest.setValue("linesDetected", linesDetected);
		dest.setValue("linesTotal", linesTotal);
		dest.setValue("branchesDetected", branchesDetected);
		dest.setValue("branchesTotal", branchesTotal);
		// Double.valueOf forces floating-point division, so 45 of 60 lines gives 0.75 instead of
		// integer 0. A zero total stores 0 rather than NaN.
		dest.setValue("lineCoverage", linesTotal == 0 ? 0d : Double.valueOf(linesDetected)/linesTotal);
		dest.setValue("branchCoverage", branchesTotal == 0 ? 0d : Double.valueOf(branchesDetected)/branchesTotal);
		// Zero methods gives complexity 0, which also avoids dividing cnn by zero.
		dest.setValue("complexity", methods == 0 ? 0d : cnn / methods);
		
		// Only the newly built single-row report is saved to the category database.
		category.saveReport(db, statsReport);
	}
}
