/*
 * Report category that, when constructed, loads its definition from the "setting.xml" resource
 * found relative to MBCategory. It names MBMigrator as the class the engine uses to migrate this
 * category.
 */
package com.welremex.quickbuild.plugin.report.mbunit;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.migration.ReportCategoryMigrator;
import com.welremex.quickbuild.plugin.report.mbunit.migration.MBMigrator;

public class MBCategory extends ReportCategory {
	
	private static final long serialVersionUID = 1L;

	public MBCategory() {
		initFromStream(MBCategory.class, "setting.xml");
	}

	@Override
	public Class<? extends ReportCategoryMigrator> getMigratorClass() {
		return MBMigrator.class;
	}
}
