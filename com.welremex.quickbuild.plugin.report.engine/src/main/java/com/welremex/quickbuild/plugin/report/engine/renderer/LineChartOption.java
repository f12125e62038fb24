/*
 * A serializable set of settings for a statistics line chart: the primary item and date range, how
 * points are grouped, the comparison mode with its items, configuration ids and range, two
 * filters, and the chart size. Unless changed through the setters, it groups by day, compares one
 * metric, has both filters off and measures 750 by 135.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsItem;
import com.welremex.quickbuild.util.DateRange;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;

public class LineChartOption implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private StatisticsItem primaryItem;
	
	private DateRange primaryDateRange;
	
	private GroupOption groupOption = GroupOption.BY_DAY;

	private CompareOption compareOption = CompareOption.ONE_METRIC;
	
	private boolean excludingFailed = false;

	private boolean ignoreNoBuildDays = false;

	/**
	 * if true, the similar compare window will be compared with the
	 * primary one.
	 */
	private boolean compareToPast = false;
	
	private DateRange comparisonDateRange;
	
	/**
	 * Starts as an empty mutable list. The getter returns the live list and the setter replaces
	 * the reference.
	 */
	private List<StatisticsItem> comparisonItems = Lists.newArrayList();
	
	/**
	 * Ids of configurations to compare against; it starts empty and behaves like comparisonItems.
	 */
	private List<Long> comparisonConfigs = Lists.newArrayList();
	
	private int width = 750;
	
	private int height = 135;
	
	public LineChartOption() {
		// Uses DateRange's default range, and the comparison range below is derived from it.
		primaryDateRange = new DateRange(); 
		
		// comparison range defaults to the month before the primary range begins
    	Date comparisonBeginDate = DateUtils.addMonths(primaryDateRange.getBeginDate(), -1);
    	// The comparison window ends exactly where the primary one begins. DateUtils.addMonths
    	// clamps to month length, so a begin on day 31 maps to the last day of the month before.
    	// This is computed only here; setPrimaryDateRange later does not move the comparison
    	// range.
    	Date comparisonEndDate = primaryDateRange.getBeginDate();
		comparisonDateRange = new DateRange(comparisonBeginDate, comparisonEndDate);
	}

	public StatisticsItem getPrimaryItem() {
		return primaryItem;
	}

	public void setPrimaryItem(StatisticsItem primaryItem) {
		this.primaryItem = primaryItem;
	}

	public List<StatisticsItem> getComparisonItems() {
		return comparisonItems;
	}

	public void setComparisonItems(List<StatisticsItem> comparisonItems) {
		this.comparisonItems = comparisonItems;
	}

	public DateRange getPrimaryDateRange() {
		return primaryDateRange;
	}

	public void setPrimaryDateRange(DateRange primaryDateRange) {
		this.primaryDateRange = primaryDateRange;
	}

	public DateRange getComparisonDateRange() {
		return comparisonDateRange;
	}

	public void setComparisonDateRange(DateRange comparisonDateRange) {
		this.comparisonDateRange = comparisonDateRange;
	}

	public GroupOption getGroupOption() {
		return groupOption;
	}

	public void setGroupOption(GroupOption groupOption) {
		this.groupOption = groupOption;
	}

	public CompareOption getCompareOption() {
		return compareOption;
	}

	public void setCompareOption(CompareOption compareOption) {
		this.compareOption = compareOption;
	}

	public boolean isExcludingFailed() {
		return excludingFailed;
	}

	public void setExcludingFailed(boolean excludingFailed) {
		this.excludingFailed = excludingFailed;
	}

	public boolean isIgnoreNoBuildDays() {
		return ignoreNoBuildDays;
	}

	public void setIgnoreNoBuildDays(boolean ignoreNoBuildDays) {
		this.ignoreNoBuildDays = ignoreNoBuildDays;
	}

	public boolean isCompareToPast() {
		return compareToPast;
	}

	public void setCompareToPast(boolean compareToPast) {
		this.compareToPast = compareToPast;
	}

	public List<Long> getComparisonConfigs() {
		return comparisonConfigs;
	}

	public void setComparisonConfigs(List<Long> comparisonConfigs) {
		this.comparisonConfigs = comparisonConfigs;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}
