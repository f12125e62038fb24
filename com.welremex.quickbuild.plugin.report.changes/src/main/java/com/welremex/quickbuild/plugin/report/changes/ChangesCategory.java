/*
 * Supplies the changes report category. It builds data reports straight from a build's SCM
 * changesets and resolves the per-build and statistics directories. Before a build's category
 * directory is handed out, it is upgraded under a read lock. Builds and configurations each expose
 * exactly one report set, DEFAULT, and old directories are migrated through ChangesMigrator.
 */
package com.welremex.quickbuild.plugin.report.changes;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.changes.migration.ChangesMigrator;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datastore.ReportDataSource;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.migration.MigrationContext;
import com.welremex.quickbuild.plugin.report.engine.migration.ReportCategoryMigrator;
import com.welremex.quickbuild.repositorysupport.BuildChangeset;
import com.welremex.quickbuild.util.LockUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.dom4j.Element;

public class ChangesCategory extends ReportCategory {

	private static final long serialVersionUID = 1L;

	public ChangesCategory() {
		// Category metadata is read from setting.xml, found beside this class on the classpath.
		initFromStream(ChangesCategory.class, "setting.xml");
	}
	
	public boolean hasUnProcessedReport() {
		return false;
	}
	
	/**
	 * Report kinds of the category; each meta name is compared case-insensitively with a data
	 * source's from name.
	 */
	public enum ChangesReportType {
		CHANGESETS("changesets"), 
		FILES("files"), 
		MODIFICATIONS("modifications"),
		COMMITUSERS("commitusers"); 

		private final String metaName;

		private ChangesReportType(String metaName) {
			this.metaName = metaName;
		}

		public String getMetaName() {
			return this.metaName;
		}
	}

	/**
	 * With no from build, the report holds every change of the to build; otherwise it holds only
	 * the changes since from. ChangesHelper.changesToReport picks the row layout from the report's
	 * name, so only changeset and modification reports receive rows.
	 */
	public DataReport loadFromSCM(Build from, Build to, ReportDataSource rds) {
		if (Context.getLogger().isDebugEnabled())
			Context.getLogger().debug("Load changes from SCM.");

		List<BuildChangeset> changes;
		if (from == null) {
			changes = to.getChanges();
		} else {
			changes = to.getChangesSince(from);
		}

		// The report is created under the data source's from name, which is what later selects the
		// report type.
		DataReport report = this.createReport(rds.getFrom());
		ChangesHelper.changesToReport(changes, report);

		if (ChangesReportType.MODIFICATIONS.getMetaName().equalsIgnoreCase(
				rds.getFrom())) {

			// order by commitDate desc
			report.sortRows("commitDate", false);
		}
		return report;
	}
	
	@Override
	public void fromXML(Element node) {		
		super.fromXML(node);
	}
	
	public File getChangesDirOfStats(Configuration configuration) {
		return this.getReportDirOfStats(configuration, "DEFAULT");
	}

	public File getCategoryDirOfBuild(Build build) {
		// Resolves to the build's publish directory plus reports/<category id>.
		File categoryDir = new File(build.getPublishDir(), 
				"reports/" + this.getId());
		
		// hold a read lock while checking and upgrading the directory
		Lock lock = LockUtils.lockForRead(categoryDir);	
		try {
			// a running build without the directory yet is returned as is
			if (categoryDir.exists() 
					|| build.getStatus() != Build.Status.RUNNING) {
				MigrationContext context = new MigrationContext();
				context.setBuild(build);
				context.setDir(categoryDir);
				context.setCategory(this);
				
				// The upgrade runs while the read lock is held, so the lock is released only after
				// the directory has been brought up to date.
				this.upgrade(categoryDir, context);
			}				
		
			return categoryDir;
		} finally {
			lock.unlock();
		}
		
	}
	
	public File getChangesDirOfBuild(Build build) {
		return this.getReportDirOfBuild(build, "DEFAULT");
	}

	public Class<? extends ReportCategoryMigrator> getMigratorClass() {
		return ChangesMigrator.class;
	}
	
	@Override
	public String[] getReportSetsOfBuild(Build build) {
		// Whatever the base method finds, a build always reports the single set DEFAULT, the same
		// set that getChangesDirOfBuild opens.
		super.getReportSetsOfBuild(build);
		
		return new String[] { "DEFAULT" };
	}

	@Override
	public String[] getReportSetsOfStats(Configuration configuration) {
		// Statistics likewise always use only the DEFAULT set, matching getChangesDirOfStats.
		super.getReportSetsOfStats(configuration);
		
		return new String[] { "DEFAULT" };
	}	
}
