/*
 * A statistics tab for a category's aggregation data that reuses CategoryStatisticsTab's tab
 * building but replaces its applicability test and renderer mode.
 */
package com.welremex.quickbuild.plugin.report.engine.contribution.web;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.aggregationsupport.Aggregation;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.AbstractRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererMode;
import com.welremex.quickbuild.security.SecurityHelper;

import java.util.List;

public abstract class CategoryAggregationStatsTab extends CategoryStatisticsTab {

	private static final long serialVersionUID = 1L;

	protected abstract boolean isAggregationApplicable(Aggregation aggregation);
	
	@Override
	public boolean isApplicable() {
		ReportCategory category = getCategory();
		
		Configuration configuration = Context.getConfiguration();
		List<Aggregation> aggregations = configuration.findAggregations();
		
		// The loop stops at the first aggregation the subclass accepts. With no aggregations, or
		// none accepted, the tab is hidden before the permission is checked.
		boolean defined = false;
		for (Aggregation each : aggregations) {
			if (isAggregationApplicable(each)) {
				defined = true;
				break;
			}
		}
		if (!defined) {
			return false;
		}
		
		if (!SecurityHelper.hasPermission(category.getName().toUpperCase())) {
			return false;
		}
		
		// Report sets come from the configuration's aggregation data, not from its statistics data
		// as in the parent class.
		String[] reportsets = category.getReportSetsOfAggregation(Context.getConfiguration());
		if (reportsets.length == 0) {
			return false;
		}
		
		AbstractRenderer[] renderers = getRenderers();
		
		return renderers.length > 0;
	}
	
	@Override
	protected AbstractRenderer[] getRenderers() {
		return getCategory().getRenderers(RendererMode.AGGREGATION_STATS);
	}
}
