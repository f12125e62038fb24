/*
 * Supplies the build tabs for custom statistics. It adds one ReportTab per category that the user
 * holds permission for and that has report sets for the current build. Each tab uses a new summary
 * renderer in BUILD mode.
 */
package com.welremex.quickbuild.plugin.report.customstats.buildtab;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.extensionpoint.BuildTabContribution;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.customstats.PluginSetting;
import com.welremex.quickbuild.plugin.report.customstats.renderer.CustomStatsSummaryRenderer;
import com.welremex.quickbuild.plugin.report.engine.contribution.web.ReportTab;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;

import java.util.Collections;
import java.util.List;

/**
 * One build tab per custom statistics category the build collected values for, listing the
 * build's indicator values.
 */
public class StatsBuildCategoryTab implements BuildTabContribution {

	private static final long serialVersionUID = 1L;

	@Override
	public List<Tab> getTabs() {
		Build build = Context.getBuild();
		// Without a current build no tabs are offered.
		if (build == null)
			return Collections.emptyList();

		List<Tab> tabs = Lists.newArrayList();
		for (ReportCategory each : PluginSetting.getCategories()) {
			// Unlike the build summary, this check passes no configuration, only the upper-cased
			// category name.
			if (!SecurityHelper.hasPermission(each.getName().toUpperCase()) 
					|| each.getReportSetsOfBuild(build).length == 0)
				continue;
			CustomStatsSummaryRenderer renderer = new CustomStatsSummaryRenderer(each);
			renderer.setMode(RendererMode.BUILD);
			// The tab title is the category name as defined, not the upper-cased permission name.
			tabs.add(new ReportTab(each.getName(), renderer));
		}
		return tabs;
	}

	@Override
	public int getOrder() {
		return 999;
	}
}
