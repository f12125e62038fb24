/*
 * Report category for FindBugs, built from the setting.xml resource beside the class, whose stored
 * reports are migrated by FindBugsMigrator.
 */
package com.welremex.quickbuild.plugin.report.findbugs;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.migration.ReportCategoryMigrator;
import com.welremex.quickbuild.plugin.report.findbugs.migration.FindBugsMigrator;

public class FindBugsCategory extends ReportCategory {

	private static final long serialVersionUID = 1L;

	/**
	 * Category metadata is read from the setting.xml resource beside this class.
	 */
	public FindBugsCategory() {
		initFromStream(FindBugsCategory.class, "setting.xml");
	}

	@Override
	public Class<? extends ReportCategoryMigrator> getMigratorClass() {
		return FindBugsMigrator.class;
	}
}
