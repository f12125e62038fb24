/*
 * Report category that holds tracker issues. It registers a build summary renderer and an issue
 * renderer, stores issues in the "issues" report of a single DEFAULT report set, and migrates a
 * build's category directory before handing it out. updateIssues is the write path used when
 * issues fetched from a tracker are saved into the configuration's statistics.
 */
package com.welremex.quickbuild.plugin.tracker.core;

import com.google.common.base.Strings;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datastore.duplicate.AlwaysCurrent;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.migration.MigrationContext;
import com.welremex.quickbuild.plugin.report.engine.migration.ReportCategoryMigrator;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.tracker.core.extensionpoint.Issue;
import com.welremex.quickbuild.plugin.tracker.core.migration.IssueCategoryMigrator;
import com.welremex.quickbuild.plugin.tracker.core.renderer.IssueSummaryRenderer;
import com.welremex.quickbuild.plugin.tracker.core.renderer.SimpleIssueRenderer;
import com.welremex.quickbuild.util.LockUtils;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;

import java.io.File;
import java.util.Collection;
import java.util.concurrent.locks.Lock;

/**
 * Report category for issue
 *
 */
public abstract class IssueCategory extends ReportCategory {

	private static final long serialVersionUID = 1L;

	public abstract String getName();
	
	protected AbstractRenderer getIssueRenderer() {
		return new SimpleIssueRenderer(this);
	}
	
	/**
	 * onInitialize runs from the constructor, so subclass overrides of getName and of the renderer
	 * getters run before subclass field initializers.
	 */
	public IssueCategory() {
		setOrder(150);
		
		onInitialize();
	}
	
	protected void onInitialize() {
		initFromClassResource(IssueCategory.class);
		
		// When resource initialisation leaves the id empty, it is derived from the display name
		// with Tab.title2id.
		if (Strings.isNullOrEmpty(getId()))
			setId(Tab.title2id(getName()));
		
		addRenderer(getBuildSummaryRenderer());
		addRenderer(getIssueRenderer());
	}
	
	protected AbstractRenderer getBuildSummaryRenderer() {
		IssueSummaryRenderer renderer= new IssueSummaryRenderer(this) {
			private static final long serialVersionUID = 1L;

			@Override
			public String getTitle() {
				return IssueCategory.this.getBuildSummaryTitle();
			}
			
		};
		return renderer;
	}
	
	protected String getBuildSummaryTitle() {
		return getName() + " Issues";
	}
	
	public boolean hasUnProcessedReport() {
		return false;
	}
	
	public File getCategoryDirOfBuild(Build build) {
		File categoryDir = new File(build.getPublishDir(), "reports/" + getId());

		Lock lock = LockUtils.lockForRead(categoryDir);
		try {
			// A running build that has not yet created its directory gets the path without
			// migration. Any existing directory, and any directory of a build that is not running,
			// is upgraded under the read lock first.
			if (!categoryDir.exists() && build.getStatus() == Build.Status.RUNNING) {
				return categoryDir;
			} else {
				MigrationContext context = new MigrationContext();
				context.setBuild(build);
				context.setDir(categoryDir);
				context.setCategory(this);
				upgrade(categoryDir, context);
				return categoryDir;
			}
		} finally {
			lock.unlock();
		}
	}
	
	public Class<? extends ReportCategoryMigrator> getMigratorClass() {
		return IssueCategoryMigrator.class;
	}
	
	@Override
	public String[] getReportSetsOfBuild(Build build) {
		// Only the DEFAULT set is returned; the result of the super call is not used.
		super.getReportSetsOfBuild(build);
		return new String[]{"DEFAULT"};
	}
	
	@Override
	public String[] getReportSetsOfStats(Configuration configuration) {
		super.getReportSetsOfStats(configuration);
		return new String[]{"DEFAULT"};
	}
	
	public void updateIssues(Configuration configuration, Collection<Issue> issues) {
		File categoryDir = getCategoryDirOfStats(configuration);
		// A write lock on the category's stats directory serialises writes. Nothing is saved when
		// the DEFAULT stats directory does not exist yet.
		Lock lock = LockUtils.lockForWrite(categoryDir);
		try {
			File dir = getReportDirOfStats(configuration, "DEFAULT");
			if (!dir.exists())
				return;
			
			// Each issue becomes one row of the "issues" report, filled from the bean's
			// properties. The report is saved with AlwaysCurrent duplicate handling.
			DataReport report = createReport("issues");
			for(Issue each: issues) {
				DataRow row = report.addRow();
				row.fromBean(each, true);
			}
			saveReport(dir, report, new AlwaysCurrent());
		} finally {
			lock.unlock();
		}
	}
}
