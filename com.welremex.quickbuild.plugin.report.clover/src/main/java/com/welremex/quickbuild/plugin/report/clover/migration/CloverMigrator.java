package com.welremex.quickbuild.plugin.report.clover.migration;

import com.welremex.quickbuild.plugin.report.engine.migration.ReportCategoryMigrator;

/**
 * Clover reports were stored in H2 from their first version, so every migration step comes from
 * ReportCategoryMigrator.
 */
public class CloverMigrator extends ReportCategoryMigrator {

}
