package com.welremex.quickbuild.plugin.report.checkstyle.migration;

import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportMetaData;
import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.migration.MigrationContext;
import com.welremex.quickbuild.plugin.report.engine.migration.ReportCategoryMigrator;

import java.util.Map;
import java.util.Stack;

public class CheckStyleMigrator extends ReportCategoryMigrator {

	private void migrate1(MigrationContext context, Stack<Integer> versions) {
		migrateFromXMLToH2(context);
	}

	@Override
	protected void buildStats3To4(MigrationContext context, CategoryDb db) {
		Build build = context.getBuild();
		ReportCategory category = db.getCategory();
		ReportMetaData meta = category.getMeta("stats");
		DataReport statsReport = new DataReport(meta);
		Map<String, Object> map = category.getDefaultStats(db, "files");
		DataRow row = statsReport.addRow();
		row.fromMap(map);
		row.setValue("buildId", build.getId());

		// A file counts only when its violations differ from its fixed count; for example, a file
		// with violations 3 and fixed 3 is left out.
		Long count = db.queryForLong("SELECT COUNT(*) from files where violations != fixed");
		row.setValue("files", count);
		// The files count their fixed violations too; those are left out of the build's violations.
		row.setValue("violations", row.getInt("violations") - row.getInt("fixed"));
		
		// The report is saved after both overrides. For example, defaults with violations 10 and
		// fixed 4 are stored as 6 violations.
		db.saveReport(statsReport);
	}
}
