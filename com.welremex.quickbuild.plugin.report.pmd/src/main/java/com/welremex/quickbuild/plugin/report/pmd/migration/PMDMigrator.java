/*
 * Migration steps for the stored PMD report category. Version 1 data goes through the shared XML
 * migration. The step from version 3 to 4 builds and saves a one-row "stats" report for the
 * migrated build.
 */
package com.welremex.quickbuild.plugin.report.pmd.migration;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Filter;
import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.migration.MigrationContext;
import com.welremex.quickbuild.plugin.report.engine.migration.ReportCategoryMigrator;

import java.util.Map;
import java.util.Stack;

import org.apache.commons.collections.MapUtils;

public class PMDMigrator extends ReportCategoryMigrator {
	
	/*
	 * Migrates version 1 data from XML to H2.
	 */
	@SuppressWarnings("unused")
	private void migrate1(MigrationContext context, Stack<Integer> versions) {
		migrateFromXMLToH2(context);
	}

	@Override
	protected void buildStats3To4(MigrationContext context, CategoryDb db) {
		ReportCategory category = db.getCategory();
		DataReport statsReport = category.createReport("stats");
		DataRow row = statsReport.addRow();
		// Default stats come from the "packages" report with no filters. The row starts from them,
		// then gets the build id and a "packages" value taken from the "TOTALS" entry, which is 0
		// when that entry is absent or not numeric.
		Map<String, Object> stats = category.getDefaultStats(db, "packages", new Filter[0]);
		row.fromMap(stats);
		row.setValue("buildId", context.getBuild().getId());
		row.setValue("packages", MapUtils.getLong(stats, "TOTALS", 0l));
		category.saveReport(db, statsReport);
	}

}
