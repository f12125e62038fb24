/*
 * Migrates stored MbUnit report data between schema versions by adding category-specific steps to
 * the inherited ReportCategoryMigrator. The 3-to-4 step rewrites ERROR test statuses to FAIL in
 * the runs and tests_trends reports. Each of these reports is loaded from its XML file in the
 * category database directory and saved back through the CategoryDb, and every other report goes
 * to the parent's step. A separate stats step recomputes the default namespace stats for the
 * current build and stores them with a success rate.
 */
package com.welremex.quickbuild.plugin.report.mbunit.migration;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportMetaData;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Filter;
import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.migration.MigrationContext;
import com.welremex.quickbuild.plugin.report.engine.migration.ReportCategoryMigrator;
import com.welremex.quickbuild.plugin.report.engine.util.MathUtils;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class MBMigrator extends ReportCategoryMigrator {

	/**
	 * Upgrades reports from version 1 to version 2 by moving all report types
	 * from XML to the h2 database.
	 */
	private void migrate1(MigrationContext context, Stack<Integer> versions) {
		// The whole 1-to-2 step is the shared XML-to-H2 move; nothing in it is specific to this
		// category.
		migrateFromXMLToH2(context);
	}

	/**
	 * <pre>
	 * Unifies test statuses by replacing ERROR with FAIL.
	 * </pre>
	 */
	@Override
	protected void report3To4(ReportMetaData meta, MigrationContext context,
			CategoryDb db) {
		if ("runs".equalsIgnoreCase(meta.getReportName())) {
			DataReport report = new DataReport(meta);
			File file = new File(db.getDbDir(), report.getOutputName());
			// A report that was never written has nothing to convert, so the method returns
			// without saving anything.
			if (!file.exists()) 
				return;
			report.loadFromXML(file);
			
			for (DataRow each : report.getRows()) {
				String status = each.getValueAsString("status");
				// The match ignores case, so "error" or "Error" also becomes FAIL, and every other
				// status is kept as it is.
				if ("ERROR".equalsIgnoreCase(status))
					each.setValue("status", "FAIL");
			}
			db.saveReport(report);
		} else if ("tests_trends".equalsIgnoreCase(meta.getReportName())) {
			DataReport report = new DataReport(meta);
			File file = new File(db.getDbDir(), report.getOutputName());
			if (!file.exists()) 
				return;
			report.loadFromXML(file);
			
			for (DataRow each : report.getRows()) {
				@SuppressWarnings("unchecked")
				List<String> statuses = (List<String>) each.getValue("latestStatuses");
				// Each row's list is rebuilt in the same order and then set back, so PASS, ERROR,
				// FAIL becomes PASS, FAIL, FAIL.
				List<String> result = Lists.newArrayList();
				for (String status: statuses) {
					if ("ERROR".equalsIgnoreCase(status))
						result.add("FAIL");
					else
						result.add(status);
				}
				each.setValue("latestStatuses", result);
			}
			db.saveReport(report);
		} else {
			super.report3To4(meta, context, db);
		}
	}

	protected void buildStats3To4(MigrationContext context, CategoryDb db) {
		ReportCategory category = db.getCategory();
		
		DataReport statsReport = category.createReport("stats");
		DataRow row = statsReport.addRow();
		
		Map<String, Object> map = category.getDefaultStats(db, "namespaces", new Filter[]{});
		row.fromMap(map);
		row.setValue("buildId", context.getBuild().getId());
		
		int runs = row.getInt("runs");
		int failures = row.getInt("failures");
		// Successful runs are runs minus failures, so with 10 runs and 3 failures this computes
		// divide(7, 10).
		double success_rate = MathUtils.divide(runs-failures, runs);
		row.setValue("success_rate", success_rate);
		
		category.saveReport(db, statsReport);
	}
}
