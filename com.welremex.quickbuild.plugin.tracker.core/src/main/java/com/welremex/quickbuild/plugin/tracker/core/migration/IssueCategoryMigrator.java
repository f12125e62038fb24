/*
 * Performs version-1 migration of issue report data into per-category databases. With a build in
 * the context, it copies that build's issue rows from the configuration's stats report into the
 * build's DEFAULT database. Without a build, it imports every issues.xml under the category's
 * builds directory into the DEFAULT database and stamps each row with its build id. On failure,
 * either path deletes all *.h2.db files under the category directory and rethrows the error as
 * unchecked.
 */
package com.welremex.quickbuild.plugin.tracker.core.migration;

import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datastore.DbStore;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Filter;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Restrictions;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.migration.MigrationContext;
import com.welremex.quickbuild.plugin.report.engine.migration.ReportCategoryMigrator;
import com.welremex.quickbuild.plugin.tracker.core.IssueCategory;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.FileUtils;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

public class IssueCategoryMigrator extends ReportCategoryMigrator {
	
	private void migrateBuildReport1(IssueCategory category, Build build, File categoryDir) {
		// This is the stats directory of the build's configuration. If it is absent, there is
		// nothing to migrate.
		File statsDir = category.getReportDirOfStats(build.getConfiguration(), "DEFAULT");
		if (!statsDir.exists())
			return;
		
		File dbDir = new File(categoryDir, "DEFAULT");
		try {
			// The filter keeps only rows whose buildId equals this build's id.
			DataReport report = category.loadReport(statsDir, "issues", new Filter[]{Restrictions.eq("buildId", build.getId())});
			category.saveReport(dbDir, report);
		} catch (Exception e) {
			// Deleting every *.h2.db under the category directory, not only DEFAULT, keeps a
			// half-written database from remaining after the failure.
			if (categoryDir.exists()) {
				Collection<File> files = FileUtils.listFiles(categoryDir, "**/*.h2.db");
				for (File each: files)
					FileUtils.deleteFile(each);
			}
			throw ExceptionUtils.wrapAsUnchecked(e);
		}
	}
	
	private void migrateStatsReport1(IssueCategory category, File categoryDir) {
		File dbDir = new File(categoryDir, "DEFAULT");
		File buildsDir = new File(categoryDir, "builds");
		if (!buildsDir.exists())
			return;
		
		Collection<File> files = FileUtils.listFiles(buildsDir, "**/issues.xml");
		Set<Long> buildIds = new HashSet<Long>();
		CategoryDb db = category.getCategoryDb(dbDir);
		try {
			db.open(DbStore.Mode.READ_WRITE, "IssueCategoryMigrator::migrateStatsReport1");
			
			for (File each: files) {
				File f = each.getParentFile();
				// The build id comes from the name of the folder that holds issues.xml. For
				// example, builds/42/issues.xml gives 42. Folder names that are not numbers parse
				// to null and are skipped.
				Long id = (Long) DataTypes.LONG.fromString(f.getName(), null);
				if (id == null)
					continue;
				
				// Because the file search is recursive, the same folder name can appear twice. In
				// that case the earlier rows for that id are deleted, so only the rows from the
				// last file read remain.
				if (buildIds.contains(id))
					db.update("DELETE FROM issues WHERE buildId = " + id);
				DataReport report = category.createReport("issues");
				report.loadFromXML(each);
				
				// Each row's buildId is overwritten with the folder's id, whatever the XML
				// contained.
				for (DataRow row: report.getRows()) 
					row.setValue("buildId", id);
				
				category.saveReport(db, report);
				buildIds.add(id);
			}
		} finally {
			// The database is closed whether the import succeeds or fails.
			db.close();
		}
	}

	private void migrate1(MigrationContext context, Stack<Integer> versions) {
		IssueCategory category = (IssueCategory) context.getCategory();
		Build build = context.getBuild();
		
		// The presence of a build in the context decides between the per-build path and the
		// whole-category path.
		if (build != null) {
			migrateBuildReport1(category, build, context.getDir());
		} else {
			try {
				migrateStatsReport1(category, context.getDir());
			} catch (Exception e) {
				// Cleanup for the whole-category path happens here, because migrateBuildReport1
				// handles its own.
				if (context.getDir().exists()) {
					Collection<File> files = FileUtils.listFiles(context.getDir(), "**/*.h2.db");
					for (File each: files)
						FileUtils.deleteFile(each);
				}
				throw ExceptionUtils.wrapAsUnchecked(e);
			}
		} 
	}

}
