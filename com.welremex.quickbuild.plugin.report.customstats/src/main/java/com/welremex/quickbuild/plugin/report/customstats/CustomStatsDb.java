/*
 * Category database for custom statistics, opened on a given directory and named "customstats" to
 * the base class.
 */
package com.welremex.quickbuild.plugin.report.customstats;

import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

import java.io.File;

public class CustomStatsDb extends CategoryDb {

    public CustomStatsDb(ReportCategory category, File dbDir) {
        super(category, dbDir);
    }

    @Override
    protected String getDbName() {
        return "customstats";
    }

}
