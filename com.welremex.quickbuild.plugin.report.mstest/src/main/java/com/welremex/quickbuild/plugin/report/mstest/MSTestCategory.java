/*
 * Defines a report category whose settings are read from the setting.xml resource next to this
 * class, and whose data migrations are handled by MSTestMigrator.
 */
package com.welremex.quickbuild.plugin.report.mstest;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.migration.ReportCategoryMigrator;
import com.welremex.quickbuild.plugin.report.mstest.migration.MSTestMigrator;

public class MSTestCategory extends ReportCategory {

	private static final long serialVersionUID = 1L;
	
	public MSTestCategory() {
		initFromStream(MSTestCategory.class, "setting.xml");
	}

	@Override
	public Class<? extends ReportCategoryMigrator> getMigratorClass() {
		return MSTestMigrator.class;
	}

}
