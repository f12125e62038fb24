/*
 * Converts the old per-run 'tests' data into the new 'tests' report. It reads the source file with
 * the bundled version 3.1 metadata and merges all source rows for the same test into one
 * destination row, matched on the destination's primary columns. Each merged row sums duration and
 * counts passed, failed, skipped and total runs. It also collects error messages and stack traces,
 * and keeps one final status in which FAIL wins over PASS and PASS wins over SKIP. The finished
 * report is saved through the category once, after every source row has been processed.
 */
package com.welremex.quickbuild.plugin.report.mstest.migration;

import com.google.common.base.Strings;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataColumn;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportMetaData;
import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.migration.MigrationContext;
import com.welremex.quickbuild.plugin.report.mstest.TestStatus;

import java.io.File;
import java.util.List;

public class Tests3To4 {
	public static void execute(MigrationContext context, CategoryDb db) {
		ReportCategory category = db.getCategory();
		DataReport dest = category.createReport("tests");
		ReportMetaData meta = new ReportMetaData();
		// The old column layout comes from the bundled metadata resource, not from the current
		// 'tests' metadata.
		meta.initFromStream(Tests3To4.class, "tests-3.1.xml");
		DataReport src = new DataReport(meta);
		File file = new File(db.getDbDir(), src.getOutputName());
		src.loadFromXML(file);
		
		DataColumn[] compareColumns = dest.getMeta().getPrimaryColumns();
		for (DataRow each: src.getRows()) {
			// A second run of the same test updates the existing row rather than adding a
			// duplicate. Identity columns are copied only when the row is first created.
			DataRow found = dest.findRow(each, compareColumns);
			if (found == null) {
				found = dest.addRow();
				found.setValue("testId", each.getNullableValue("testId"));
				found.setValue("nsName", each.getNullableValue("nsName"));
				found.setValue("className", each.getNullableValue("className"));
				found.setValue("testName", each.getNullableValue("testName"));
				found.setValue("testList", each.getNullableValue("testList"));
				found.setValue("committers", each.getNullableValue("committers"));
			}
			
			found.setValue("diffStatus", each.getString("diffStatus"));
			
			// calculate duration
			long duration = found.getLong("duration") + each.getLong("duration");
			found.setValue("duration", duration);
			
			// calculate run counts
			String status = (String) each.getNullableValue("status");
			// A run with no status is counted as passed.
			if (Strings.isNullOrEmpty(status))
				status = "PASSED";
						
			if ("PASSED".equalsIgnoreCase(status)) {
				status = TestStatus.PASS.name();
				found.setValue("passedRuns", found.getInt("passedRuns")+1);
			} else if ("FAILED".equalsIgnoreCase(status)) {
				status = TestStatus.FAIL.name();
				found.setValue("failedRuns", found.getInt("failedRuns")+1);
			} else if ("SKIPPED".equalsIgnoreCase(status)) {
				status = TestStatus.SKIP.name();
				found.setValue("skippedRuns", found.getInt("skippedRuns")+1);
			}
			// totalRuns goes up once for every source row, whether or not the status matched one
			// of the three names.
			found.setValue("totalRuns", found.getInt("totalRuns")+1);
			
			// calculate final status
			TestStatus ts = TestStatus.valueOf(status);
			String current = found.getString("status");
			TestStatus cts;
			// A newly created row has no status yet, so it starts with this run's status.
			if (Strings.isNullOrEmpty(current))
				cts = ts;
			else 
				cts = TestStatus.valueOf(current);
			
			// For example, if the current status is SKIP and the new one is PASS, the result is
			// PASS. If the current status is PASS and the new one is SKIP, it stays PASS. Any FAIL
			// sets FAIL.
			switch(ts) {
			case FAIL:
				cts = ts;
				break;
			case PASS: 
				if (cts==TestStatus.SKIP)
					cts = ts;
				break;
			default:
				break;
			}
			found.setValue("status", cts.name());
			
			// gather runs info
			@SuppressWarnings("unchecked")
			List<String> list = (List<String>) found.getValue("errorMessage");
			String msg = each.getString("errorMessage");
			if (!Strings.isNullOrEmpty(msg)) {
				list.add(msg);
				found.setValue("errorMessage", list);
			}
			
			@SuppressWarnings("unchecked")
			List<String> list2 = (List<String>) found.getValue("stacktrace");
			String stacktrace = each.getString("stacktrace");
			if (!Strings.isNullOrEmpty(stacktrace)) {
				list2.add(stacktrace);
				found.setValue("stacktrace", list2);
			}
		}
		
		category.saveReport(db, dest);
	}

}
