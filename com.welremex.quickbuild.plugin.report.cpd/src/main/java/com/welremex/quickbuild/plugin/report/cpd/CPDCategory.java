/*
 * Defines the report category for CPD data, loading its settings from setting.xml beside this
 * class and naming CPDMigrator as the migrator for stored reports.
 */
package com.welremex.quickbuild.plugin.report.cpd;

import com.welremex.quickbuild.plugin.report.cpd.migration.CPDMigrator;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.migration.ReportCategoryMigrator;

public class CPDCategory extends ReportCategory {

	private static final long serialVersionUID = 1L;
	
	public CPDCategory() {
		super();
		this.initFromStream(CPDCategory.class, "setting.xml");
	}

	@Override
	public Class<? extends ReportCategoryMigrator> getMigratorClass() {
		return CPDMigrator.class;
	}

}
