package com.welremex.quickbuild.plugin.report.changes.migration;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.migration.MigrationContext;
import com.welremex.quickbuild.plugin.report.engine.migration.ReportCategoryMigrator;

import java.util.Map;
import java.util.Stack;

/**
 * Migrates the changes reports of a build or configuration from XML to H2.
 */
public class ChangesMigrator extends ReportCategoryMigrator {

	/**
	 * Moves this category's stored changesets and modifications from XML into H2.
	 */
	private void migrate1(MigrationContext context, Stack<Integer> versions) {
		migrateFromXMLToH2(context);
	}

	/**
	 * Records the build's stats row from the migrated changesets and modifications, with the same
	 * totals the changes recorder writes.
	 */
	@Override
	protected void buildStats3To4(MigrationContext context, CategoryDb db) {
		ReportCategory category = db.getCategory();
		Map<String, Object> map = db.queryForMap("SELECT COUNT(*) AS commits,"
				+ " SUM(modifications) AS modifications,"
				+ " SUM(added) AS added,"
				+ " SUM(modified) AS modified,"
				+ " SUM(deleted) AS deleted"
				+ " FROM changesets");
		Long files = db.queryForLong("SELECT COUNT(DISTINCT fileName) AS files FROM modifications");

		DataReport stats = category.createReport("stats");
		DataRow row = stats.addRow();
		row.fromMap(map);
		row.setValue("buildId", context.getBuild().getId());
		row.setValue("files", files.intValue());

		category.saveReport(db, stats);
	}
}
