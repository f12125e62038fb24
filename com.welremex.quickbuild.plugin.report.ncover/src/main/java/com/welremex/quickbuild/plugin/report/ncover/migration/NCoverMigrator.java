/*
 * Migrates stored NCover report data from older schema versions.
 */
package com.welremex.quickbuild.plugin.report.ncover.migration;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datastore.SqlBuilder;
import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.migration.MigrationContext;
import com.welremex.quickbuild.plugin.report.engine.migration.ReportCategoryMigrator;
import com.welremex.quickbuild.plugin.report.ncover.NCoverHelper;

import java.util.Map;
import java.util.Stack;

public class NCoverMigrator extends ReportCategoryMigrator {

	/**
	 * Version step 1 moves the stored data from XML into the H2 store.
	 */
	private void migrate1(MigrationContext context, Stack<Integer> versions) {
		migrateFromXMLToH2(context);
	}

	@Override
	protected void buildStats3To4(MigrationContext context, CategoryDb db) {
		ReportCategory category = db.getCategory();

		DataReport statsReport = category.createReport("stats");
		DataRow row = statsReport.addRow();

		SqlBuilder query = SqlBuilder.query()
				.select(NCoverHelper.getStatsQuery().getSelectColumns())
				.from("buildstats");
		Map<String, Object> stats = db.queryForMap(query);

		// The row is filled from the query result first so the coverage helpers below see the
		// counts; the build id comes from the migration context, not the current build.
		row.fromMap(stats);
		row.setValue("buildId", context.getBuild().getId());
		double symbolCoverage = NCoverHelper.getSymbolCoverage(row);
		double branchCoverage = NCoverHelper.getBranchCoverage(row);
		double methodCoverage = NCoverHelper.getMethodCoverage(row);
		row.setValue("symbolCoverage", symbolCoverage);
		row.setValue("branchCoverage", branchCoverage);
		row.setValue("methodCoverage", methodCoverage);

		// The rebuilt report is saved through the category into the same database it was read
		// from.
		category.saveReport(db, statsReport);
	}

}
