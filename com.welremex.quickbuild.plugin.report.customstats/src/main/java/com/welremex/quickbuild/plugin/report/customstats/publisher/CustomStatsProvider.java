/*
 * Plugs custom statistics into the platform's statistics support. For a build it runs a
 * CustomStatsPublisher for each configured category whose build directory exists; for a
 * configuration it deletes every category's statistics directory.
 */
package com.welremex.quickbuild.plugin.report.customstats.publisher;

import com.welremex.quickbuild.extensionpoint.StatisticsSupport;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.customstats.PluginSetting;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.LockUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.locks.Lock;

public class CustomStatsProvider implements StatisticsSupport {

	public void collectStatistics(Build build) {
		List<ReportCategory> categories = PluginSetting.getCategories();
		if (categories.isEmpty()) {
			return;
		}
		for (ReportCategory each : categories) {
			File dir = each.getCategoryDirOfBuild(build);
			// Categories with no data directory for this build are skipped.
			if (dir.exists()) {
				CustomStatsPublisher publisher = new CustomStatsPublisher(each);
				publisher.collectStatistics(build);
			}
		}		
	}

	public void cleanupStatistics(Configuration configuration) {
		List<ReportCategory> categories = PluginSetting.getCategories();
		for (ReportCategory each : categories) {
			File dir = each.getCategoryDirOfStats(configuration);
			// Deletion runs under the directory's write lock, released in finally even if deletion
			// throws.
			Lock lock = LockUtils.lockForWrite(dir);
			try {
				FileUtils.deleteDir(dir);
			} finally {
				lock.unlock();
			}
		}		
	}

	public String getStatisticsName() {
		return "Custom Statistics";
	}
}
