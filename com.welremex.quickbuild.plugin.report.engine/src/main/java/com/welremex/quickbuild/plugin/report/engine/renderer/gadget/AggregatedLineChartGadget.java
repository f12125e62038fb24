/*
 * Turns the gadget's chosen indicator names into a line chart option for an aggregation-statistics
 * renderer. configureRendererContext looks up each name among the renderer's items by title,
 * ignoring case. It makes the first the primary item and the rest comparison items, then stores
 * the option in the renderer context. The title link gets the aggregated tab's id appended.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.gadget;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.engine.renderer.CompareOption;
import com.welremex.quickbuild.plugin.report.engine.renderer.LineChartOption;
import com.welremex.quickbuild.plugin.report.engine.renderer.RendererContext;
import com.welremex.quickbuild.plugin.report.engine.renderer.aggregation.AggregationStatsRenderer;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsItem;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;

import java.util.List;

import javax.validation.constraints.Size;

/**
 * A configuration gadget charting indicators of an aggregation day by day. The first indicator is
 * the primary line, the others are compared with it.
 */
public abstract class AggregatedLineChartGadget extends AggregatedReportGadget {

	private static final long serialVersionUID = 1L;

	private List<String> indicators = Lists.newArrayList();

	@Override
	protected abstract AggregationStatsRenderer createRenderer();

	/**
	 * Title of the statistics tab holding the aggregated charts, which the gadget title links to.
	 */
	protected abstract String getAggregatedTabName();

	@Override
	public AggregationStatsRenderer getRenderer() {
		return (AggregationStatsRenderer) super.getRenderer();
	}

	@Override
	protected void configureRendererContext(RendererContext rc) {
		LineChartOption option = new LineChartOption();
		// At least one indicator is needed here, as get(0) fails on an empty list; the
		// @Size(min=1) on getIndicators asks for that.
		List<String> indicators = getIndicators();
		option.setPrimaryItem(getStatisticsItem(indicators.get(0)));
		List<StatisticsItem> compared = Lists.newArrayList();
		for (int i = 1; i < indicators.size(); i++) 
			compared.add(getStatisticsItem(indicators.get(i)));
		option.setComparisonItems(compared);
		// Example: indicators A, B and C give primary A, comparisons B and C, and OTHER_METRICS. A
		// single indicator gives no comparisons and ONE_METRIC.
		option.setCompareOption(indicators.size() > 1 ? CompareOption.OTHER_METRICS : CompareOption.ONE_METRIC);
		rc.setLineChartOption(option);
	}

	/**
	 * The item of the renderer titled with the name, ignoring case.
	 */
	protected StatisticsItem getStatisticsItem(String name) {
		for (StatisticsItem each: getRenderer().getItems()) {
			// If two items share a title ignoring case, the first in the renderer's order is used.
			if (each.getTitle().equalsIgnoreCase(name))
				return each;
		}
		// A name with no matching item fails the whole context setup rather than being skipped.
		throw new QuickbuildException("Unable to find indicator " + name + " in renderer " + getRenderer().getId());
	}

	@Override
	protected String getTitleUrl(Configuration c) {
		String url = super.getTitleUrl(c);
		// Without a base URL there is no link, so null is passed on instead of a URL holding only
		// the tab id.
		if (url == null)
			return null;
		// The aggregated tab's id, derived from its title, becomes the last path segment.
		return url + "/" + Tab.title2id(getAggregatedTabName());
	}

	@Editable(name="Indicators", order=400)
	@ChoiceProvider("getAvailableIndicators")
	@Size(min=1, max=100)
	public List<String> getIndicators() {
		return indicators;
	}

	public void setIndicators(List<String> indicators) {
		this.indicators = indicators;
	}

}
