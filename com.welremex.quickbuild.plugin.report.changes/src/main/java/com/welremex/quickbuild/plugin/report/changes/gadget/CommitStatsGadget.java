/*
 * Dashboard gadget that draws commit statistics as a line chart. checkPermission throws
 * AccessDeniedException unless the current user holds the build-changes access permission.
 * createRenderer builds a CommitStatsRenderer on the changes plugin's report category and switches
 * it to simple mode. Only the "DEFAULT" report set is offered.
 */
package com.welremex.quickbuild.plugin.report.changes.gadget;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.changes.ChangesPlugin;
import com.welremex.quickbuild.plugin.report.changes.renderer.CommitStatsRenderer;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.LineChartGadget;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;

import java.util.List;

@Editable(name="Commit Stats", 
		  order=20, category="Changes and Issues")
public class CommitStatsGadget extends LineChartGadget {

	private static final long serialVersionUID = 1L;

	@Override
	protected void checkPermission() {
		if (!SecurityHelper.hasPermission(ConfigurationPermission.ACCESS_BUILD_CHANGES.name()))
			throw new AccessDeniedException("You have no permission to access build changes.");
	}
	
	@Override
	protected StatisticsRenderer createRenderer() {
		StatisticsRenderer r = new CommitStatsRenderer(ReportHelper.getCategory(ChangesPlugin.class));
		r.setSimpleMode(true);
		return r;
	}
	
	private static List<String> getAvailableIndicators() {
		return Lists.newArrayList("Commits", "Modifications");
	}	
	
	@Override
	public List<String> getReportsets() {
		return Lists.newArrayList("DEFAULT");
	}
}
