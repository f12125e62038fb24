/*
 * Migrates a build's stored TestNG reports. report3To4 rewrites the methods report, skips
 * tests_trends, and passes every other report to the base migrator. buildStats3To4 builds a
 * one-row stats report from the suites data.
 */
package com.welremex.quickbuild.plugin.report.testng.migration;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportMetaData;
import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.migration.MigrationContext;
import com.welremex.quickbuild.plugin.report.engine.migration.ReportCategoryMigrator;

import java.io.File;
import java.util.Map;
import java.util.Stack;

public class TestNGMigrator extends ReportCategoryMigrator {

	private void migrate1(MigrationContext context, Stack<Integer> versions) {
		migrateFromXMLToH2(context);
	}
	
	@Override
	protected void report3To4(ReportMetaData meta, MigrationContext context, CategoryDb db) {
		if (!"tests_trends".equalsIgnoreCase(meta.getReportName())) {
			if ("methods".equalsIgnoreCase(meta.getReportName())) {
				DataReport report = new DataReport(meta);
				// Reads the XML file that has the report's output name in the db directory; if
				// that file is missing, the report is neither migrated nor saved.
				File file = new File(db.getDbDir(), report.getOutputName());
				if (!file.exists())
					return;
				report.loadFromXML(file);
				for (DataRow each : report.getRows()) {
					String status = each.getString("status");
					// ERROR results are folded into FAIL
					if ("ERROR".equalsIgnoreCase(status)) {
						status = "FAIL";
						each.setValue("status", "FAIL");
					}
					// Each row becomes one run with exactly one counter set to 1; matching ignores
					// case, and any status other than PASS or FAIL, including null, counts as
					// skipped.
					each.setValue("runs", 1);
					if ("PASS".equalsIgnoreCase(status))
						each.setValue("passedRuns",1);
					else if ("FAIL".equalsIgnoreCase(status))
						each.setValue("failedRuns",1);
					else 
						each.setValue("skippedRuns",1);
				}
				db.saveReport(report);
			} else {
				super.report3To4(meta, context, db);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	protected void buildStats3To4(MigrationContext context, CategoryDb db) {
		ReportCategory category = db.getCategory();
		DataReport statsReport = category.createReport("stats");
		DataRow row = statsReport.addRow();
		Map<String,Object> stats = category.getDefaultStats(db, "suites");
		row.fromMap(stats);
		
		int methods = row.getInt("methods");
		int errors = row.getInt("errors");
		// E.g. 8 methods and 2 errors give (8-2)/8 = 0.75; zero methods gives 0 instead of the NaN
		// that 0/0.0 would produce.
		double success_rate = methods==0?0d:(methods-errors)/new Double(methods).doubleValue();
		row.setValue("success_rate", success_rate);
		// Tags the stats row with the id of the context's build before saving.
		row.setValue("buildId", context.getBuild().getId());
		
		category.saveReport(db, statsReport);
	}
}
