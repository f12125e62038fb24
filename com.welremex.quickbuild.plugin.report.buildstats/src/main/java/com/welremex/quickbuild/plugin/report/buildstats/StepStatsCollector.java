/*
 * Runs once per finished build and rewrites that build's rows in the "stepstats" table of the
 * configuration's DEFAULT report database, one row per step path with its duration and status.
 * Writes happen under the write lock of the configuration's category directory. cleanupStatistics
 * drops every stats report set of a configuration.
 */
package com.welremex.quickbuild.plugin.report.buildstats;

import com.welremex.quickbuild.extensionpoint.StatisticsSupport;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.stepsupport.StepRuntime;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datastore.DbStore;
import com.welremex.quickbuild.plugin.report.engine.datastore.SqlBuilder;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Restrictions;
import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.LockUtils;

import java.io.File;
import java.util.Map;
import java.util.concurrent.locks.Lock;

/**
 * Records the duration and status of every step of a finished build in the "stepstats" report of
 * its configuration, replacing what an earlier run recorded for the same build.
 */
public class StepStatsCollector implements StatisticsSupport {

	@Override
	public String getStatisticsName() {
		return "Step Statistics";
	}

	protected ReportCategory getCategory() {
		return ReportHelper.getCategory(BuildStatsPlugin.class);
	}

	@Override
	public void collectStatistics(Build build) {
		ReportCategory category = getCategory();
		File categoryDir = category.getCategoryDirOfStats(build.getConfiguration());
		// The lock is taken before the try, so unlock runs only once the lock is held; it
		// serializes writers of this configuration's stats directory.
		Lock lock = LockUtils.lockForWrite(categoryDir);
		try {
			File dbDir = category.getReportDirOfStats(build.getConfiguration(), "DEFAULT");
			FileUtils.createDir(dbDir);
			category.writeVersionFile(categoryDir);

			DataReport report = category.createReport("stepstats");
			for (Map.Entry<String, StepRuntime> entry : build.getStepRuntimes().entrySet()) {
				StepRuntime runtime = entry.getValue();
				DataRow row = report.addRow();
				row.setValue("buildId", build.getId());
				row.setValue("stepPath", entry.getKey());
				// A step without a duration is stored as 0, while a step without a status keeps a
				// null status.
				row.setValue("duration", runtime.getDuration() == null ? 0L : runtime.getDuration());
				row.setValue("status", runtime.getStatus() == null ? null : runtime.getStatus().name());
			}

			CategoryDb db = category.getCategoryDb(dbDir);
			try {
				db.open(DbStore.Mode.READ_WRITE, "StepStatsCollector::collectStatistics");
				// Deleting the build's earlier rows before saving makes a repeated collection for
				// the same build replace them instead of adding duplicates.
				db.update(SqlBuilder.deleteFrom("stepstats").where(Restrictions.eq("buildId", build.getId())));
				category.saveReport(db, report);
			} finally {
				// The database is closed in finally, so a failed update or save still releases it
				// before the lock is released.
				db.close();
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void cleanupStatistics(Configuration config) {
		getCategory().deleteAllReportSetsOfStats(config);
	}
}
