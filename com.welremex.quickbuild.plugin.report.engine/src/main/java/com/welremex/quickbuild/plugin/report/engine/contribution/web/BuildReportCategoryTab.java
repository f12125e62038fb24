/*
 * Contributes a report category's tabs to a build page, with the category supplied by a subclass.
 * getTabs first calls isApplicable, which needs a category and the user's permission named by the
 * upper-cased category name. It then wraps one BuildReportTab per applicable build-mode renderer
 * in a single grouping tab named after the category. No tab appears when the current build has no
 * report sets or when no renderer applies.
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

public abstract class BuildReportCategoryTab implements BuildTabContribution {

	private static final long serialVersionUID = 1L;
	protected abstract ReportCategory getCategory();

	public int getOrder() {
		// Without a category the contribution sorts with order 999.
		if (getCategory() == null) return 999;
		return getCategory().getOrder();
	}

    public boolean isApplicable() {
    	ReportCategory category = getCategory();
    	if (category == null) return false;
    	if (!SecurityHelper.hasPermission(category.getName().toUpperCase())) return false;
    	
    	return true;
    }
	
	public List<Tab> getTabs() {
    	if (!isApplicable()) return Collections.emptyList();
    	List<Tab> tabs = new ArrayList<Tab>();
    	ReportCategory category = getCategory();
    	String[] reportsets = category.getBuildReportSets(Context.getBuild());
    	// A build with no report sets gets no tabs, even when renderers exist.
    	if (reportsets.length == 0) return tabs;
    	
    	List<Tab> children = new ArrayList<Tab>();
   		AbstractRenderer[] renderers = category.getRenderers(RendererMode.BUILD);
   		for (AbstractRenderer renderer: renderers) {
   			if (renderer.isApplicable()) {
   				children.add(new BuildReportTab(renderer));
   			}
   		}
   		// The group is added only when at least one renderer applied, so the result holds zero or
   		// one tab.
   		if (children.size() > 0) {
   			tabs.add(new GroupingTab(category.getName(), children));
   		}
   		return tabs;
	}
}
