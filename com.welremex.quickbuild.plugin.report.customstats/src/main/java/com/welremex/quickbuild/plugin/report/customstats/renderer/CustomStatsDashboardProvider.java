/*
 * Adds one lazy panel per custom statistics category to the build overview. It skips categories
 * the user lacks permission for by upper-cased name, or with no report set for the current build.
 * Each kept panel renders a summary renderer in DASHBOARD mode against the first report set.
 */
package com.welremex.quickbuild.plugin.report.customstats.renderer;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.extensionpoint.BuildOverviewContribution;
import com.welremex.quickbuild.extensionpoint.support.PanelCreator;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.customstats.PluginSetting;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;
import com.welremex.quickbuild.security.SecurityHelper;

import java.util.Collections;
import java.util.List;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.Model;

/**
 * Shows, on the build overview, the indicator values the build collected for each custom
 * statistics category the user may see.
 */
public class CustomStatsDashboardProvider implements BuildOverviewContribution {

	@Override
	public List<PanelCreator> getPanelCreators() {
		// Declared final so the anonymous creators can capture it.
		final Build build = Context.getBuild();
		if (build == null)
			return Collections.emptyList();

		List<PanelCreator> creators = Lists.newArrayList();
		for (ReportCategory each : PluginSetting.getCategories()) {
			final String[] reportsets = each.getReportSetsOfBuild(build);
			if (!SecurityHelper.hasPermission(each.getName().toUpperCase()) 
					|| reportsets.length == 0)
				continue;
			// Built once per category and shared by every panel this creator makes.
			final CustomStatsSummaryRenderer renderer = new CustomStatsSummaryRenderer(each);
			renderer.setMode(RendererMode.DASHBOARD);
			creators.add(new PanelCreator() {

				@Override
				public Panel newPanel(String id) {
					RendererContext context = new RendererContext();
					// Index 0 stays in range because categories without report sets were skipped.
					context.setReportSet(reportsets[0]);
					return renderer.render(id, Model.of(context));
				}
			});
		}
		return creators;
	}

	@Override
	public int getOrder() {
		return 999;
	}
}
