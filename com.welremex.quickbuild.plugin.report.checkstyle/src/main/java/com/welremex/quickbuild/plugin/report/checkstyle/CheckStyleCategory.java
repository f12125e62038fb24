package com.welremex.quickbuild.plugin.report.checkstyle;

import com.welremex.quickbuild.plugin.report.checkstyle.migration.CheckStyleMigrator;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.migration.ReportCategoryMigrator;

public class CheckStyleCategory extends ReportCategory {
	private static final long serialVersionUID = 1L;

	public CheckStyleCategory() {
		// Runs on every construction, so each new instance reads setting.xml again.
		initFromStream(CheckStyleCategory.class, "setting.xml");
	}
	
	@Override
	public Class<? extends ReportCategoryMigrator> getMigratorClass() {
		return CheckStyleMigrator.class;
	}			
}
