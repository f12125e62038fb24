/*
 * Moves stored CPD report data between schema versions: one step converts XML storage to H2, and
 * the 3-to-4 step counts the rows in the duplications table and saves that count, together with
 * the build id, as a single-row stats report.
 */
package com.welremex.quickbuild.plugin.report.cpd.migration;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.migration.MigrationContext;
import com.welremex.quickbuild.plugin.report.engine.migration.ReportCategoryMigrator;

import java.util.Stack;

public class CPDMigrator extends ReportCategoryMigrator {

	private void migrate1(MigrationContext context, Stack<Integer> versions) {
		migrateFromXMLToH2(context);
	}
	
    @Override
    protected void buildStats3To4(MigrationContext context, CategoryDb db) {
		ReportCategory category = db.getCategory();
		// COUNT(*) always yields exactly one row, so an empty duplications table gives a count of
		// 0 rather than no result.
		Long duplications = db.queryForLong("SELECT COUNT(*) FROM duplications");
		
		DataReport stats = category.createReport("stats");
		DataRow row = stats.addRow();
		row.setValue("buildId", context.getBuild().getId());
		row.setValue("duplications", duplications);
		
		category.saveReport(db, stats);
    }

}
