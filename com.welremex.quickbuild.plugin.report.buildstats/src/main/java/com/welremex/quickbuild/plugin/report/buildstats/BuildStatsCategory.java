package com.welremex.quickbuild.plugin.report.buildstats;

import com.welremex.quickbuild.plugin.report.buildstats.migration.BuildStatsMigrator;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.migration.ReportCategoryMigrator;

/**
 * The build statistics category: per configuration it keeps the duration and status of every step
 * of every build (report "stepstats"); build durations and results come from the builds
 * themselves. The metas are read from setting.xml.
 */
public class BuildStatsCategory extends ReportCategory {

	private static final long serialVersionUID = 1L;

	public BuildStatsCategory() {
		initFromStream(BuildStatsCategory.class, "setting.xml");
	}

	/**
	 * Nothing is published per build, so there is no unprocessed-files report.
	 */
	@Override
	public boolean hasUnProcessedReport() {
		return false;
	}

	@Override
	public Class<? extends ReportCategoryMigrator> getMigratorClass() {
		return BuildStatsMigrator.class;
	}
}
