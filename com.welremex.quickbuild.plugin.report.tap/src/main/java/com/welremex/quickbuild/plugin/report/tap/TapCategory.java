/*
 * Declares the TAP report category, pairing the metadata loaded in its constructor with
 * TapMigrator as its migrator class.
 */
package com.welremex.quickbuild.plugin.report.tap;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.migration.ReportCategoryMigrator;
import com.welremex.quickbuild.plugin.report.tap.migration.TapMigrator;

public class TapCategory extends ReportCategory {

	private static final long serialVersionUID = 1L;

	/**
	 * Category metadata is read from the setting.xml resource beside this class.
	 */
	public TapCategory() {
		initFromStream(TapCategory.class, "setting.xml");
	}

	@Override
	public Class<? extends ReportCategoryMigrator> getMigratorClass() {
		return TapMigrator.class;
	}
}
