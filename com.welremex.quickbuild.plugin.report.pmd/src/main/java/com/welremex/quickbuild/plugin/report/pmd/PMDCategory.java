/*
 * Defines the PMD report category, loading its definition from the setting.xml resource next to
 * this class and naming PMDMigrator as its migrator.
 */
package com.welremex.quickbuild.plugin.report.pmd;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.migration.ReportCategoryMigrator;
import com.welremex.quickbuild.plugin.report.pmd.migration.PMDMigrator;

public class PMDCategory extends ReportCategory {

	private static final long serialVersionUID = 1L;

	public PMDCategory() {
		initFromStream(PMDCategory.class, "setting.xml");
	}

	@Override
	public Class<? extends ReportCategoryMigrator> getMigratorClass() {
		return PMDMigrator.class;
	}
}
