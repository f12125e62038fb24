/*
 * Defines the TestNG report category: the constructor loads its settings from the setting.xml
 * resource beside this class, and TestNGMigrator is named as its migrator class.
 */
package com.welremex.quickbuild.plugin.report.testng;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.migration.ReportCategoryMigrator;
import com.welremex.quickbuild.plugin.report.testng.migration.TestNGMigrator;

/**
 * The category definition of the TestNG report plugin.
 * 
 */
public class TestNGCategory extends ReportCategory {

	private static final long serialVersionUID = 1L;

	public TestNGCategory() {
		initFromStream(TestNGCategory.class, "setting.xml");
	}

	@Override
	public Class<? extends ReportCategoryMigrator> getMigratorClass() {
		return TestNGMigrator.class;
	}

}
