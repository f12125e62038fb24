/*
 * Statistics tab titled "SCM Activities" for the ChangesPlugin category. isApplicable shows it
 * only when the user may see build changes, the configuration records them, and stats data for the
 * category exists.
 */
package com.welremex.quickbuild.plugin.report.changes.contribution;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.plugin.report.changes.ChangesPlugin;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.contribution.web.CategoryStatisticsTab;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;

import java.io.File;

public class ChangesStatisticsTab extends CategoryStatisticsTab {

	private static final long serialVersionUID = 1L;

	@Override
	public ReportCategory getCategory() {
		return ReportHelper.getCategory(ChangesPlugin.class);
	}

	@Override
	protected String getTitle() {
		return "SCM Activities";
	}

	@Override
	public boolean isApplicable() {
		// Without the permission or with recording off, the method returns before any report sets
		// or directories are read.
		if (!SecurityHelper.hasPermission(ConfigurationPermission.ACCESS_BUILD_CHANGES.name()) || !Context.getConfiguration().isRecordSCMChanges()) 
			return false;
		
		ReportCategory category = getCategory();
		String[] reportsets = category.getReportSetsOfStats(Context.getConfiguration());
		// With no stats report sets, or no stats directory on disk for the configuration, the tab
		// has nothing to show and stays hidden.
		if (reportsets.length == 0) 
			return false;
		
		File dir = category.getCategoryDirOfStats(Context.getConfiguration());
		return dir.exists();
	}
	
}
