/*
 * Migrates stored FxCop report data for a build between storage versions. The step from version 3
 * to 4 builds a one-row "stats" report from the default statistics of the "targets" data, stamps
 * it with the current build's id and saves it back to the category database.
 */
package com.welremex.quickbuild.plugin.report.fxcop.migration;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Filter;
import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.migration.MigrationContext;
import com.welremex.quickbuild.plugin.report.engine.migration.ReportCategoryMigrator;

import java.util.Map;
import java.util.Stack;

public class FxcopMigrator extends ReportCategoryMigrator {

	private void migrate1(MigrationContext context, Stack<Integer> versions) {
		migrateFromXMLToH2(context);
	}
	
	@Override
	protected void buildStats3To4(MigrationContext context, CategoryDb db) {
		ReportCategory category = db.getCategory();
		DataReport statsReport = category.createReport("stats");
		DataRow row = statsReport.addRow();
		
		// No filters are applied, passed as an empty array rather than null.
		Map<String, Object> stats = category.getDefaultStats(db, "targets", new Filter[0]);
		row.fromMap(stats);
		// This runs after fromMap, so the build id replaces any buildId value the stats map
		// carried.
		row.setValue("buildId", context.getBuild().getId());
		
		category.saveReport(db, statsReport);
	}

}
