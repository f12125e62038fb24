/*
 * Defines the JUnit report category: the constructor loads its definition from the setting.xml
 * resource beside this class, and getMigratorClass names JUnitMigrator for upgrading stored data.
 */
package com.welremex.quickbuild.plugin.report.junit;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.migration.ReportCategoryMigrator;
import com.welremex.quickbuild.plugin.report.junit.migration.JUnitMigrator;

public class JUnitCategory extends ReportCategory {

	private static final long serialVersionUID = 1L;

	public JUnitCategory() {
		initFromStream(JUnitCategory.class, "setting.xml");		
	}
	
	@Override
	public Class<? extends ReportCategoryMigrator> getMigratorClass() {
		return JUnitMigrator.class;
	}

}
