package com.welremex.quickbuild.plugin.report.busted.migration;

import com.welremex.quickbuild.plugin.report.engine.migration.ReportCategoryMigrator;

/**
 * Busted reports were stored in H2 from their first version, so every migration step comes from
 * ReportCategoryMigrator.
 */
public class BustedMigrator extends ReportCategoryMigrator {

}
