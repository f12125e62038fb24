/*
 * Rebuilds the per-build stats report from the category's stored data during a storage migration.
 * buildStats3To4 fills one stats row from the default statistics of the packages table with no
 * filters, then adds the build id and a success rate and saves the report. A private step hands
 * the XML-to-H2 conversion to the inherited migrateFromXMLToH2.
 */
package com.welremex.quickbuild.plugin.report.junit.migration;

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

public class JUnitMigrator extends ReportCategoryMigrator {

	private void migrate1(MigrationContext context, Stack<Integer> versions) {
		migrateFromXMLToH2(context);
	}

	/**
	 * The row is filled from the stats map first, so the buildId and success_rate set afterwards
	 * replace any keys of the same name from that map.
	 */
	protected void buildStats3To4(MigrationContext context, CategoryDb db) {
		ReportCategory category = db.getCategory();
		DataReport statsReport = category.createReport("stats");
		DataRow row = statsReport.addRow();
		Map<String, Object> stats = category.getDefaultStats(db, "packages", new Filter[0]);
		row.fromMap(stats);
		row.setValue("buildId", context.getBuild().getId());
		
		int tests = row.getInt("tests");
		// Divides successes by tests, for example 45 successes over 50 tests; handling a zero test
		// count is left to MathUtils.divide.
		double success_rate = MathUtils.divide(row.getInt("successes"), tests);
		row.setValue("success_rate", success_rate);

		category.saveReport(db, statsReport);
	}

}
