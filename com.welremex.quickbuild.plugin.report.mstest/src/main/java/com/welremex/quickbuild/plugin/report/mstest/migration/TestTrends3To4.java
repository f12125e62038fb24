/*
 * Rewrites the 'latestStatuses' list of each row in the tests_trends report into the new status
 * names and saves the report back through the category. The rows are loaded from the report's XML
 * file in the database directory.
 */
package com.welremex.quickbuild.plugin.report.mstest.migration;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.migration.MigrationContext;

import java.io.File;
import java.util.List;

public class TestTrends3To4 {
	public static void execute(MigrationContext context, CategoryDb db) {
		ReportCategory category = db.getCategory();
		File dir = db.getDbDir();
		DataReport report = category.createReport("tests_trends");
		File file = new File(dir, report.getOutputName());
		report.loadFromXML(file);
		
		for (DataRow each: report.getRows()) {
			@SuppressWarnings("unchecked")
			List<String> statuses = (List<String>) each.getValue("latestStatuses");
			List<String> result = Lists.newArrayList();
			// Only PASSED and FAILED (in any case) keep their meaning. Every other value,
			// including null, becomes SKIP, so ["passed", "Failed", "x"] becomes ["PASS", "FAIL",
			// "SKIP"].
			for (String str: statuses) {
				String s;
				if ("PASSED".equalsIgnoreCase(str)) {
					s = "PASS";
				} else if ("FAILED".equalsIgnoreCase(str)) {
					s = "FAIL";
				} else {
					s = "SKIP";
				}
				result.add(s);
			}
			each.setValue("latestStatuses", result);
		}
		
		category.saveReport(db, report);
	}

}
