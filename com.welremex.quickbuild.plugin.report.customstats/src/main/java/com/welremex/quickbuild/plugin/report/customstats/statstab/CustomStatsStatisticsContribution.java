/*
 * Builds statistics tabs for the report categories in the plugin settings. A category is shown
 * only if the user holds a permission named by its upper-cased name and its stats directory exists
 * under the current configuration. Each such category is wrapped in a category tab whose generated
 * tabs are gathered into one list.
 */
package com.welremex.quickbuild.plugin.report.customstats.statstab;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.extensionpoint.StatisticsTabContribution;
import com.welremex.quickbuild.plugin.report.customstats.PluginSetting;
import com.welremex.quickbuild.plugin.report.engine.contribution.web.CategoryStatisticsTab;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class CustomStatsStatisticsContribution implements StatisticsTabContribution {
	private static final long serialVersionUID = 1L;

	@Override
	public int getOrder() {
		return 999;
	}

	@Override
	public List<Tab> getTabs() {
		List<ReportCategory> categories = PluginSetting.getCategories();
		// With no categories configured, the loop and tab-list allocation are skipped entirely.
		if (categories.isEmpty())
			return Collections.emptyList();

		List<Tab> tabs = Lists.newArrayList();
		for (ReportCategory each : categories) {
			if (!SecurityHelper.hasPermission(each.getName().toUpperCase()))
				continue;
			
			File statsDir = each.getCategoryDirOfStats(Context.getConfiguration());
			if (statsDir.exists()) {
				CustomStatisticsTab tab = new CustomStatisticsTab(each);
				// Uses addAll because a single category can expand into several tabs.
				tabs.addAll(tab.getTabs());
			}
		}
		return tabs;
	}
	
	/**
	 * Only supplies the category; tab building is inherited from the base class.
	 */
	private class CustomStatisticsTab extends CategoryStatisticsTab {
		
		private static final long serialVersionUID = 1L;
		
		private final ReportCategory category;

		public CustomStatisticsTab(ReportCategory category) {
			this.category = category;
		}
		
		@Override
		public ReportCategory getCategory() {
			return category;
		}
		
		
	}

}
