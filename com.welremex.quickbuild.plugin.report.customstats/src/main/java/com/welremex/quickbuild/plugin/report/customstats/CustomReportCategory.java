/*
 * Report category for custom statistics. It loads its own setup from resources found next to this
 * class, hands migration to CustomStatsMigrator, and opens its stored data through a CustomStatsDb
 * in the given directory.
 */
package com.welremex.quickbuild.plugin.report.customstats;

import com.welremex.quickbuild.plugin.report.customstats.migration.CustomStatsMigrator;
import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.migration.ReportCategoryMigrator;

import java.io.File;

public class CustomReportCategory extends ReportCategory {

	private static final long serialVersionUID = 1L;

	public CustomReportCategory() {
		super();
		this.initFromClassResource(CustomReportCategory.class);
	}

	@Override
	public Class<? extends ReportCategoryMigrator> getMigratorClass() {
		return CustomStatsMigrator.class;
	}

    @Override
    public CategoryDb getCategoryDb(File dir) {
        return new CustomStatsDb(this, dir);
    }
    
}
