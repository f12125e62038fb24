/*
 * Step-statistics tab that, on reset, reconciles the chart options stored in the session with the
 * step items the renderer offers now. When the session last showed another category, the options
 * start fresh. Otherwise the primary and comparison items are looked up again by step path. In
 * both cases the session is then set to this category, the current configuration and the DEFAULT
 * report set.
 */
package com.welremex.quickbuild.plugin.report.buildstats.web;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.plugin.report.buildstats.StepsStatisticsRenderer;
import com.welremex.quickbuild.plugin.report.engine.contribution.web.ReportTab;
import com.welremex.quickbuild.plugin.report.engine.renderer.LineChartOption;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.SessionData;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsItem;

import java.util.List;

public class StepReportTab extends ReportTab {
	
	private static final long serialVersionUID = 1L;

	public StepReportTab(StepsStatisticsRenderer renderer) {
		super(renderer);
	}
		
	protected void resetSessionData(RendererContext context) {
		SessionData sessionData = SessionData.get();
		
		Long currentConfiguration = Context.getConfiguration().getId();
		
		String oldCategoryId = sessionData.getCategoryId();
		String newCategoryId = renderer.getCategory().getId();
		
		// Options saved under a different category are not carried over; a new LineChartOption
		// replaces them.
		if (!Objects.equal(oldCategoryId, newCategoryId)) {
			LineChartOption option = new LineChartOption();
			sessionData.setLineChartOption(option);
		} else {
			LineChartOption option = sessionData.getLineChartOption();
			List<StatisticsItem> available = ((StepsStatisticsRenderer) renderer).getItems();
			StatisticsItem primary = option.getPrimaryItem();
			// A primary step item is swapped for the renderer's current item with the same step
			// path. If that step is gone, the first available item is used, which needs the
			// renderer to offer at least one item. A null or non-step primary is kept as it is.
			if (primary != null && primary instanceof StepStatisticsItem) {
				primary = getItem(((StepStatisticsItem)primary).getStepPath());
				if (primary == null) {
					primary = available.get(0);
				}
			}
			option.setPrimaryItem(primary);
			
			List<StatisticsItem> comparisons = option.getComparisonItems();
			List<StatisticsItem> actual = Lists.newArrayList();
			// Comparison items are rebuilt the same way. Entries whose step is gone, and entries
			// that are not step items, are dropped rather than replaced.
			for (StatisticsItem each: comparisons) {
				if (each instanceof StepStatisticsItem) { 
					StatisticsItem item = getItem(((StepStatisticsItem)each).getStepPath());
					if (item != null)
						actual.add(item);
				}
			}
			option.setComparisonItems(actual);
		}
		
		sessionData.setCategoryId(renderer.getCategory().getId());
		sessionData.setConfigurationId(currentConfiguration);
		sessionData.setReportSet("DEFAULT");
	}
	
	/**
	 * Linear search by step path that casts each renderer item to StepStatisticsItem. Returns null
	 * when nothing matches.
	 */
	private StatisticsItem getItem(String stepPath) {
		List<StatisticsItem> items = ((StepsStatisticsRenderer) renderer).getItems();
		for (StatisticsItem each: items) {
			StepStatisticsItem item = (StepStatisticsItem) each;
			if (Objects.equal(item.getStepPath(), stepPath))
				return each;
		}
		return null;
	}
}
