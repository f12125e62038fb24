/*
 * Contributes the configuration statistics tab group for a category. isApplicable requires the
 * permission named by the upper-cased category name, at least one statistics report set, an
 * existing statistics directory and at least one statistics-mode renderer. getTabs then takes
 * renderers from getRenderers: a StatisticsRenderer contributes its own tabs, and any other
 * renderer becomes one ReportTab. All tabs are grouped under getTitle. Subclasses change this
 * through getRenderers, createGroupingTab and getTitle.
 */
package com.welremex.quickbuild.plugin.report.engine.contribution.web;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.extensionpoint.StatisticsTabContribution;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.web.component.tabbedpanel.GroupingTab;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;

import java.io.File;
import java.util.Collections;
import java.util.List;

public abstract class CategoryStatisticsTab implements StatisticsTabContribution {

	private static final long serialVersionUID = 1L;

	/**
	 * Get the report category for this tab.
	 */
	abstract public ReportCategory getCategory();
	
	@Override
	public boolean isApplicable() {
		ReportCategory category = getCategory();
		if (!SecurityHelper.hasPermission(category.getName().toUpperCase())) {
			return false;
		}
		
		String[] reportsets = category.getReportSetsOfStats(Context.getConfiguration());
		if (reportsets.length == 0) {
			return false;
		}
		
		// This is the same directory that cleanupStatistics deletes. After a cleanup it is absent
		// and the tab stays hidden.
		File dir = category.getCategoryDirOfStats(Context.getConfiguration());
		if (!dir.exists())
			return false;
		
		// This always checks STATISTICS renderers, even in a subclass that overrides getRenderers;
		// CategoryAggregationStatsTab overrides this whole method as well.
		AbstractRenderer[] renderers = category.getRenderers(RendererMode.STATISTICS);
		
		return renderers.length > 0;
	}
	
	@Override
	public List<Tab> getTabs() {
		if (!isApplicable())
			return Collections.emptyList();
		
		List<Tab> tabs = Lists.newArrayList();
		AbstractRenderer[] renderers = getRenderers();
		for (AbstractRenderer each : renderers) {
			// For example, one StatisticsRenderer contributing two tabs plus one plain renderer
			// gives three tabs in the group.
			if (each instanceof StatisticsRenderer) {
				StatisticsRenderer r = (StatisticsRenderer) each;
				tabs.addAll(r.getContributeTabs());
			} else {
				tabs.add(new ReportTab(each));
			}
		}
		
		// An empty group is never returned: the result holds exactly one grouping tab or nothing.
		if (tabs.isEmpty()) {
			return Collections.emptyList();
		}
		return Lists.newArrayList(createGroupingTab(tabs));
	}
	
	protected AbstractRenderer[] getRenderers() {
		return getCategory().getRenderers(RendererMode.STATISTICS);
	}
	
	protected Tab createGroupingTab(List<Tab> tabs) {
		return new GroupingTab(getTitle(), tabs);
	}
	
	@Override
	public int getOrder() {
		ReportCategory category = getCategory();
		// Without a category, the order is 999.
		if (category == null)
			return 999;
		return category.getOrder();
	}

	protected String getTitle() {
		return getCategory().getName();
	}
	
}
