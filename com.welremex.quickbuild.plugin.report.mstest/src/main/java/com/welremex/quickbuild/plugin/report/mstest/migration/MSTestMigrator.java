/*
 * Upgrades one category database of MSTest report data from the version 3 layout to the version 4
 * layout. report3To4 chooses a conversion for each report: 'tests' goes to Tests3To4,
 * 'tests_trends' goes to TestTrends3To4, other reports with a 'skips' column are reloaded from
 * their XML file, and every remaining report falls through to the base migrator. buildStats3To4
 * rebuilds the one-row 'stats' report from the namespace totals and tags it with the id of the
 * build being migrated.
 */
package com.welremex.quickbuild.plugin.report.mstest.migration;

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
import java.util.Map;
import java.util.Stack;

public class MSTestMigrator extends ReportCategoryMigrator {

	private void migrate1(MigrationContext context, Stack<Integer> versions) {
		migrateFromXMLToH2(context);
	}

	/**
	 * 'tests' and 'tests_trends' reports are converted by dedicated migrations;
	 * reports with a 'skips' column are loaded from the old 'skipped' column
	 * and saved back under 'skips'.
	 */
	@Override
	protected void report3To4(ReportMetaData meta, MigrationContext context, CategoryDb db) {
		if ("tests".equalsIgnoreCase(meta.getReportName())) {
			Tests3To4.execute(context, db);
		} else if ("tests_trends".equalsIgnoreCase(meta.getReportName())) {
			TestTrends3To4.execute(context, db);
		} else if (meta.hasColumn("skips")) {
			DataReport report = new DataReport(meta);
			File file = new File(db.getDbDir(), report.getOutputName());
			// A report with no XML file in the database directory has nothing to convert, so
			// nothing is saved for it.
			if (!file.exists()) {
				return;
			}
			
			// The XML file still holds the old 'skipped' column. Loading through a renamed copy of
			// the metadata reads those values without changing the caller's meta.
			ReportMetaData previous = meta.newInstance();
			previous.renameColumn("skips", "skipped");
			DataReport previousReport = new DataReport(previous);
			previousReport.loadFromXML(file);
			// The column is renamed back before saving, so the saved report uses the 'skips' name
			// again.
			previous.renameColumn("skipped", "skips");
			
			db.saveReport(previousReport);
		} else 
			super.report3To4(meta, context, db);
	}

	/**
	 * build stats from report namespaces:
	 * - build id
	 * - test counts
	 * - failure counts
	 * - success rate
	 */
	protected void buildStats3To4(MigrationContext context, CategoryDb db) {
		ReportCategory category = db.getCategory();
		DataReport statsReport = category.createReport("stats");
		DataRow row = statsReport.addRow();
		// The empty Filter array means the defaults are taken over every namespace row.
		Map<String, Object> stats = category.getDefaultStats(db, 
				"namespaces", new Filter[]{});
		row.fromMap(stats);
		row.setValue("buildId", context.getBuild().getId());
		
		int tests = row.getInt("tests");
		int failures = row.getInt("failures");
		// For example, 10 tests with 2 failures gives divide(8, 10), which is 0.8.
		double success_rate = MathUtils.divide(tests-failures, tests);
		row.setValue("success_rate", success_rate);
		
		category.saveReport(db, statsReport);
	}
	
}
