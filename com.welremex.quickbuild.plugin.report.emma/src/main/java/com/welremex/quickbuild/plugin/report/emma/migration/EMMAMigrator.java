/*
 * Upgrades stored EMMA coverage data: one step hands off to the inherited XML-to-H2 migration, and
 * buildStats3To4 rebuilds a build's one-row stats report from package-level default stats, then
 * saves it.
 */
package com.welremex.quickbuild.plugin.report.emma.migration;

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

import org.apache.commons.collections.MapUtils;

public class EMMAMigrator extends ReportCategoryMigrator {

	/**
	 * Delegates the whole step to the inherited migrateFromXMLToH2 with the given context.
	 */
	private void migrate1(MigrationContext context, Stack<Integer> versions) {
		migrateFromXMLToH2(context);
	}
	
	@Override
	protected void buildStats3To4(MigrationContext context, CategoryDb db) {
		ReportCategory cat = db.getCategory();
		DataReport statsReport = cat.createReport("stats");
		DataRow row = statsReport.addRow();
		
		// The empty filter array excludes no rows; fromMap must run before the getInt reads below,
		// because they take their detected and total counts from this map.
		Map<String, Object> map = cat.getDefaultStats(db, "packages", new Filter[0]);
		row.fromMap(map);
		row.setValue("buildId", context.getBuild().getId());
		// A missing or non-numeric TOTALS entry yields the 0 default, and the long is narrowed to
		// int.
		row.setValue("packagesTotal", MapUtils.getLong(map, "TOTALS", 0L).intValue());
		
		// Each coverage value is the detected count over the total count, as computed by
		// MathUtils.divide.
		double classCoverage = MathUtils.divide(row.getInt("classDetected"), row.getInt("classTotal"));
		row.setValue("classCoverage", classCoverage);
		double methodCoverage = MathUtils.divide(row.getInt("methodDetected"), row.getInt("methodTotal"));
		row.setValue("methodCoverage", methodCoverage);
		double blockCoverage = MathUtils.divide(row.getInt("blockDetected"), row.getInt("blockTotal"));
		row.setValue("blockCoverage", blockCoverage);
		double lineCoverage = MathUtils.divide(row.getInt("lineDetected"), row.getInt("lineTotal"));
		row.setValue("lineCoverage", lineCoverage);
		
		// The report is saved only after every derived value has been set on the row.
		cat.saveReport(db, statsReport);		
	}
	
}
