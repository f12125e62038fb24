/*
 * Clover report category: it reads its metadata from a resource and names CloverMigrator to
 * migrate its stored data.
 */
package com.welremex.quickbuild.plugin.report.clover;

import com.welremex.quickbuild.plugin.report.clover.migration.CloverMigrator;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.migration.ReportCategoryMigrator;

public class CloverCategory extends ReportCategory {

	private static final long serialVersionUID = 1L;

	/**
	 * Category metadata is read from the setting.xml resource beside this class.
	 */
	public CloverCategory() {
		initFromStream(CloverCategory.class, "setting.xml");
	}

	/**
	 * The engine gets the migrator as a class, not an instance.
	 */
	@Override
	public Class<? extends ReportCategoryMigrator> getMigratorClass() {
		return CloverMigrator.class;
	}
}
