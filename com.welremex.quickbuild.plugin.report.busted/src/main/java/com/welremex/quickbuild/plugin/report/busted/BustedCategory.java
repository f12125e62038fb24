/*
 * Report category for Busted results: the constructor loads its definition from setting.xml, found
 * relative to this class, and BustedMigrator is named as the class that migrates it.
 */
package com.welremex.quickbuild.plugin.report.busted;

import com.welremex.quickbuild.plugin.report.busted.migration.BustedMigrator;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.migration.ReportCategoryMigrator;

public class BustedCategory extends ReportCategory {

	private static final long serialVersionUID = 1L;

	public BustedCategory() {
		initFromStream(BustedCategory.class, "setting.xml");
	}

	@Override
	public Class<? extends ReportCategoryMigrator> getMigratorClass() {
		return BustedMigrator.class;
	}

}
