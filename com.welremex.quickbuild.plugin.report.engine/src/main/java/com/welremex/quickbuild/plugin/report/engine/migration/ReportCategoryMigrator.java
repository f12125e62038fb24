/*
 * Migration steps for one report category, each taking the category from the context's current
 * bean, which must be a ReportCategory, and the data directory from context.getDir(). migrate3
 * opens and closes each report set's CategoryDb once in READ_WRITE mode. migrateFromXMLToH2 loads,
 * for each report set, the XML report of every category metadata into that set's CategoryDb. It
 * then adds build stats if the context holds a build and configuration stats if it holds a
 * configuration. Any failure deletes the *.h2.db files under the directory and rethrows unchecked.
 */
package com.welremex.quickbuild.plugin.report.engine.migration;

import com.google.common.collect.Sets;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportMetaData;
import com.welremex.quickbuild.plugin.report.engine.datastore.DbStore;
import com.welremex.quickbuild.plugin.report.engine.datastore.SqlBuilder;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Restrictions;
import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Set;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportCategoryMigrator {

	private static final Logger logger = LoggerFactory.getLogger(ReportCategoryMigrator.class);
	
	private void migrate1(MigrationContext context, Stack<Integer> versions) throws IOException {
	}
	
	private void migrate2(MigrationContext context, Stack<Integer> versions) throws IOException {
	}	
	
	/**
	 * Open each report set's h2 database once in READ_WRITE mode, as opening an old h2 database
	 * after upgrading to h2 1.3.175 can cause a READ_ONLY exception.
	 */
	private void migrate3(MigrationContext context, Stack<Integer> versions) throws IOException {
		ReportCategory category = (ReportCategory) context.getCurrentBean();
		logger.debug("After upgrading to h2 1.3.175, opening old h2 database can cause READ_ONLY exception, opening it in READ_WRITE mode for first time ...");

		File dir = context.getDir();
		String[] reportsets = category.getReportSets(dir);
		for (String each: reportsets) {
			File reportDir = new File(dir, each);
			CategoryDb db = category.getCategoryDb(reportDir);
			// close runs in finally, so a database is closed even when open throws.
			try {
				db.open(DbStore.Mode.READ_WRITE, "ReportCategoryMigrator:migrate3");
			} finally {
				db.close();
			}	
		}
	}

	/**
	 * Migrate xml format reports under dir of context to h2 database 
	 */
	protected void migrateFromXMLToH2(MigrationContext context) {
		ReportCategory category = (ReportCategory) context.getCurrentBean();
		logger.info("Migrating category " + category.getId() + " from XML report to H2 ...");
		
		File dir = context.getDir();
		String[] reportsets = category.getReportSets(dir);
		ReportMetaData[] metas = category.getMetas();
		
		try {
			for (String each: reportsets) {
				File reportDir = new File(dir, each);
				CategoryDb db = category.getCategoryDb(reportDir);
				try {
					db.open(DbStore.Mode.READ_WRITE, "ReportCategoryMigrator::migrateFromXMLToH2");
					for (ReportMetaData meta: metas) {
						report3To4(meta, context, db);
					}
					Build build = context.getBuild();
					if (build != null)
						buildStats3To4(context, db);
	
					Configuration configuration = context.getConfiguration();
					if (configuration != null)
						stats3To4(context, db);
				} finally {
					db.close();
				}	
			}
		} catch (Exception e) {
			Collection<File> updated = FileUtils.listFiles(dir, "**/*.h2.db");
			for (File each : updated) {
				FileUtils.deleteFile(each);
			}				
			throw ExceptionUtils.wrapAsUnchecked(e);
		}
	}
	
	/**
	 * The XML source is the report's output name inside the database's directory; a report with no
	 * such file is skipped, not treated as an error.
	 */
	protected void report3To4(ReportMetaData meta, MigrationContext context, CategoryDb db) {
		DataReport report= new DataReport(meta);
		File file = new File(db.getDbDir(), report.getOutputName());
		if (!file.exists())
			return;
		report.loadFromXML(file);
		db.saveReport(report);		
	}
	
	/**
	 * Reached whenever the context holds a build, so a subclass used with a build in the context
	 * must override this.
	 */
	protected void buildStats3To4(MigrationContext context, CategoryDb db) {
		throw new UnsupportedOperationException("Please override this function in the sub-plugin migration");
	}
	
	protected void stats3To4(MigrationContext context, CategoryDb db) {
		File reportDir = db.getDbDir();
		if (!reportDir.exists())
			return;
		
		ReportCategory category = db.getCategory();
		// stats.xml files are collected at any depth below the report directory and are all read
		// with the category's "stats" metadata.
		Collection<File> files = FileUtils.listFiles(reportDir, "**/stats.xml");

		ReportMetaData meta = category.getMeta("stats");
		Set<Long> set = Sets.newHashSet();
		for (File file: files) {
			DataReport report= new DataReport(meta);
			report.loadFromXML(file);
			for (DataRow each: report.getRows()) {
				Long buildId = each.getLong("buildId");
				// A buildId already seen in this call has its stats rows deleted before the new
				// row is persisted, so one row per build remains: if two files both hold build 7,
				// the row read later replaces the one stored first. Rows already in the database
				// before this call are not checked.
				if (set.contains(buildId)) {
					SqlBuilder sql = SqlBuilder.deleteFrom("stats").
							where(Restrictions.eq("buildId", buildId));
					db.update(sql);
				}
				
				db.persistRow(each);
				set.add(buildId);
			}
		}
	}
}
