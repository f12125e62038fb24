/*
 * Migrates stored data for the build-stats report category. Version 1 data is moved from XML into
 * the H2 store. stats3To4 re-imports every stepstats.xml found under the category database
 * directory, one row at a time.
 */
package com.welremex.quickbuild.plugin.report.buildstats.migration;

import com.google.common.collect.Sets;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportMetaData;
import com.welremex.quickbuild.plugin.report.engine.datastore.SqlBuilder;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Restrictions;
import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.migration.MigrationContext;
import com.welremex.quickbuild.plugin.report.engine.migration.ReportCategoryMigrator;
import com.welremex.quickbuild.util.FileUtils;

import java.io.File;
import java.util.Collection;
import java.util.Set;
import java.util.Stack;

public class BuildStatsMigrator extends ReportCategoryMigrator {

	private void migrate1(MigrationContext context, Stack<Integer> callingVersions) {
		migrateFromXMLToH2(context);
	}
	
	/**
	 * Rows are persisted in file order and then row order, so where row keys repeat, the last copy
	 * loaded is the one that stays.
	 */
	protected void stats3To4(MigrationContext context, CategoryDb db) {
		File reportDir = db.getDbDir();
		ReportCategory category = db.getCategory();
		
		Collection<File> files = FileUtils.listFiles(reportDir, "**/stepstats.xml");
		ReportMetaData meta = category.getMeta("stepstats");
		// Holds the row keys persisted so far in this run, across all files. On a repeat, stored
		// rows with the same buildId and stepPath are deleted before the new row is written.
		// Example: if two files both hold build 7 with step A, the second copy replaces the first.
		Set<String> keys = Sets.newHashSet();
		for (File file: files) {
			DataReport report = new DataReport(meta);
			report.loadFromXML(file);
			for (DataRow each: report.getRows()) {
				String key = each.getRowKeyString();
				if (keys.contains(key)) {
					SqlBuilder sql = SqlBuilder.deleteFrom("stepstats").where(
							Restrictions.eq("buildId", each.getLong("buildId")),
							Restrictions.eq("stepPath", each.getString("stepPath")));
					db.update(sql);
				}
				db.persistRow(each);
				keys.add(key);
			}
		}
		
	}
	
}
