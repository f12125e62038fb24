/*
 * Defines the NUnit report category: its settings are read from the setting.xml resource next to
 * this class, and its stored data is upgraded through NUnitMigrator.
 */
package com.welremex.quickbuild.plugin.report.nunit;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.migration.ReportCategoryMigrator;
import com.welremex.quickbuild.plugin.report.nunit.migration.NUnitMigrator;

public class NUnitCategory extends ReportCategory {

    private static final long serialVersionUID = 1L;

    public NUnitCategory() {
        initFromStream(NUnitCategory.class, "setting.xml");
    }

	@Override
	public Class<? extends ReportCategoryMigrator> getMigratorClass() {
		return NUnitMigrator.class;
	}

}
