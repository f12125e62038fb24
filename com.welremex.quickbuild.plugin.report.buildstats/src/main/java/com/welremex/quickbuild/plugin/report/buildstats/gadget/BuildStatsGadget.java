/*
 * Supplies a dashboard line-chart gadget for build statistics. createRenderer binds it to the
 * build-stats report category, and that renderer builds the panel that loads the rows. The
 * indicators property offers only the two choices from getAvailableIndicators and must hold at
 * least one (the @Size(min=1) constraint). The report-set list is always a new empty list.
 */
package com.welremex.quickbuild.plugin.report.buildstats.gadget;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.AccessDeniedException;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.plugin.report.buildstats.BuildStatsPlugin;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.LineChartGadget;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsRenderer;
import com.welremex.quickbuild.security.ConfigurationPermission;
import com.welremex.quickbuild.security.SecurityHelper;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.Size;

@Editable(name="Build Stats", category="Configuration and Build")
public class BuildStatsGadget extends LineChartGadget {
	
	private static final long serialVersionUID = 1L;

	@Override
	protected StatisticsRenderer createRenderer() {
		return new BuildStatsGadgetRenderer(ReportHelper.getCategory(BuildStatsPlugin.class));
	}
	
	/**
	 * Throws AccessDeniedException unless the current user holds the ACCESS_STATISTICS
	 * configuration permission. The message reads the renderer's category name, so getRenderer
	 * must return a renderer here.
	 */
	protected void checkPermission() {
		if (!SecurityHelper.hasPermission(ConfigurationPermission.ACCESS_STATISTICS.name()))
			throw new AccessDeniedException("You have no permission to access report " + getRenderer().getCategory().getName());
	}

	@Override
	@Editable(name="Indicators", order=400)
	@ChoiceProvider("getAvailableIndicators")
	@Size(min=1)
	public List<String> getIndicators() {
		return super.getIndicators();
	}	

	public List<String> getReportsets() {
		return new ArrayList<>();
	}

	@SuppressWarnings("unused")
	private static List<String> getAvailableIndicators() {
		return Lists.newArrayList("Duration", "Success Rate");
	}

}
