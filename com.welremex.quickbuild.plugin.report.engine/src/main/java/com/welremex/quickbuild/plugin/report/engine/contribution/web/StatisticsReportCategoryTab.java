package com.welremex.quickbuild.plugin.report.engine.contribution.web;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.extensionpoint.StatisticsTabContribution;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.web.component.tabbedpanel.GroupingTab;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class StatisticsReportCategoryTab implements StatisticsTabContribution {

	private static final long serialVersionUID = 1L;

	public abstract ReportCategory getCategory();

	public int getOrder() {
		// Without a category the tab sorts with order 999.
		if (getCategory() == null) return 999;
		return getCategory().getOrder();
	}

    public boolean isApplicable() {
    	ReportCategory category = getCategory();
    	if (category == null) return false;
    	if (!SecurityHelper.hasPermission(category.getName().toUpperCase())) return false;
    	
    	File dir = category.getCategoryDirOfStats(Context.getConfiguration());
   		AbstractRenderer[] renderers = category.getRenderers(RendererMode.STATISTICS);
   		
   		// The conditions are checked left to right, so the directory is listed only when renderers
   		// exist and the directory is present.
   		return renderers.length > 0 && dir != null && dir.exists() && FileUtils.listFiles(dir, "**/*.xml").size() > 0;
    }
    
	public List<Tab> getTabs() {
    	if (!isApplicable()) return Collections.emptyList();
    	
		List<Tab> tabs = new ArrayList<Tab>();
    	for (AbstractRenderer renderer:getCategory().getRenderers(RendererMode.STATISTICS)) {
			if (renderer instanceof StatisticsRenderer) {
				StatisticsRenderer statsRenderer = (StatisticsRenderer) renderer;
				for (StatisticsItem item: statsRenderer.getItems()) {
					tabs.add(new StatisticsReportTab(statsRenderer, item));
				}
			} else {
				tabs.add(new ReportTab(renderer));
			}
   		}
		// A category whose renderers are all statistics renderers with no items ends here with no
		// tabs rather than an empty group.
		if (tabs.isEmpty()) return Collections.emptyList();
		// The cast makes Arrays.asList yield a List<Tab> holding the single grouping tab.
		return Arrays.asList((Tab) new GroupingTab(getCategory().getName(), tabs));
	}
}
