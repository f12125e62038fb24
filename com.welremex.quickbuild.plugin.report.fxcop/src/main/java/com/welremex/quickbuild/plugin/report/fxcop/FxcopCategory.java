/*
 * A report category that loads its settings from a setting.xml resource next to this class, and
 * names FxcopMigrator as its migrator.
 */
package com.welremex.quickbuild.plugin.report.fxcop;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.migration.ReportCategoryMigrator;
import com.welremex.quickbuild.plugin.report.fxcop.migration.FxcopMigrator;

public class FxcopCategory extends ReportCategory {
	
	private static final long serialVersionUID = 1L;

	public FxcopCategory() {
		// The resource is read in the constructor, so each new instance loads it again.
		initFromStream(FxcopCategory.class, "setting.xml");
	}
	
	public Class<? extends ReportCategoryMigrator> getMigratorClass() {
		return FxcopMigrator.class;
	}

}
