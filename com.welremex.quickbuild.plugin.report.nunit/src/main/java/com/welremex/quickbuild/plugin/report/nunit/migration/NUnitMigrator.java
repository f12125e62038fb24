package com.welremex.quickbuild.plugin.report.nunit.migration;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Filter;
import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.migration.MigrationContext;
import com.welremex.quickbuild.plugin.report.engine.migration.ReportCategoryMigrator;

import java.util.Map;
import java.util.Stack;

public class NUnitMigrator extends ReportCategoryMigrator {

	/**
	 * Moves the stored NUnit reports from XML into H2.
	 */
	private void migrate1(MigrationContext context, Stack<Integer> versions) {
		migrateFromXMLToH2(context);
	}

	/**
	 * Records the build's stats row the way NUnitPublisher does: the namespace totals and the
	 * success rate, with skipped tests counted as successes.
	 */
	@Override
	protected void buildStats3To4(MigrationContext context, CategoryDb db) {
		ReportCategory category = db.getCategory();
		DataReport statsReport = category.createReport("stats");
		DataRow row = statsReport.addRow();
		Map<String, Object> stats = category.getDefaultStats(db, "namespaces", new Filter[0]);
		row.fromMap(stats);
		row.setValue("buildId", context.getBuild().getId());
		int tests = row.getInt("tests");
		int failures = row.getInt("failures");
		row.setValue("success_rate", tests == 0 ? 0 : (double) (tests - failures) / tests);
		category.saveReport(db, statsReport);
	}
}
