/*
 * Contributes the build page's tab group for a category. isApplicable needs a non-null category,
 * the permission named by its upper-cased name, at least one report set for the current build, and
 * at least one build-mode renderer. getTabs repeats those checks and turns each build renderer
 * whose isApplicable returns true into a ReportTab. It wraps them in one GroupingTab titled with
 * the category name, so the result holds one tab or none.
 */
package com.welremex.quickbuild.plugin.report.engine.contribution.web;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.extensionpoint.BuildTabContribution;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.web.component.tabbedpanel.GroupingTab;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class CategoryBuildTab implements BuildTabContribution {

	private static final long serialVersionUID = 1L;

	protected abstract ReportCategory getCategory();

	@Override
	public int getOrder() {
		// Without a category, the tab sorts with order 999.
		if (getCategory() == null)
			return 999;
		return getCategory().getOrder();
	}
	
	@Override
	public boolean isApplicable() {
		ReportCategory category = getCategory();
		if (category == null)
			return false;
		if (!SecurityHelper.hasPermission(category.getName().toUpperCase())) {
			return false;
		}
		
		String[] reportsets = category.getReportSetsOfBuild(Context.getBuild());
		if (reportsets.length == 0) {
			return false;
		}
		AbstractRenderer[] renderers = category.getRenderers(RendererMode.BUILD);
		
		return renderers.length > 0;
	}
	
	@Override
	public List<Tab> getTabs() {
		if (!isApplicable()) {
			return Collections.emptyList();
		}
		
		List<Tab> tabs = new ArrayList<>();
		
		ReportCategory category = getCategory();
		// Report sets are fetched again here even though isApplicable already required them; an
		// empty array yields an empty list.
		String[] reportsets = category.getReportSetsOfBuild(Context.getBuild());
		if (reportsets.length == 0) {
			return tabs;
		}

		List<Tab> children = new ArrayList<>();
		AbstractRenderer[] renderers = category.getRenderers(RendererMode.BUILD);
		for (AbstractRenderer renderer : renderers) {
			if (renderer.isApplicable())
				children.add(createReportTab(renderer));
		}
		
		// If every renderer declines, no grouping tab is added and this category contributes
		// nothing to the build page.
		if (children.size() > 0)
			tabs.add(createGroupingTab(children));
		
		return tabs;
	}
	
	/**
	 * Subclasses can change the tab types here and in createGroupingTab.
	 */
	protected Tab createReportTab(AbstractRenderer renderer) {
		return new ReportTab(renderer);
	}

	protected GroupingTab createGroupingTab(List<Tab> children) {
		return new GroupingTab(getCategory().getName(), children);
	}
}
