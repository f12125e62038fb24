/*
 * Reuses the inherited report category migration unchanged, declaring nothing of its own.
 */
package com.welremex.quickbuild.plugin.report.tap.migration;

import com.welremex.quickbuild.plugin.report.engine.migration.ReportCategoryMigrator;

public class TapMigrator extends ReportCategoryMigrator {

}
