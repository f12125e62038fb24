/*
 * Serializable holder of the settings for a statistics view: the primary item and comparison
 * items, the primary and comparison date ranges, grouping, comparison mode, two filtering flags
 * and a list of comparison configuration ids. A new instance groups by day, compares one metric,
 * has every flag false and starts with empty lists. StatsHeaderPanel reads the date ranges for its
 * labels and compareToPast to decide whether the comparison range is shown.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.statistics;

import com.welremex.quickbuild.plugin.report.engine.renderer.linechart.CompareOption;
import com.welremex.quickbuild.plugin.report.engine.renderer.linechart.GroupOption;
import com.welremex.quickbuild.plugin.report.engine.util.DateRange;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;

public class ViewOption implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Stays null until a caller sets it.
	 */
	private StatisticsItem primaryItem;
	
	/**
	 * Starts empty, so the getter returns a list rather than null unless the setter was given
	 * null; the list itself is handed out, so changes made through the getter are seen here.
	 */
	private List<StatisticsItem> comparisonItems = new ArrayList<StatisticsItem>();
	
	private DateRange primaryDateRange;
	
	private DateRange comparisonDateRange;
	
	private GroupOption groupOption = GroupOption.BY_DAY;
	
	private CompareOption compareOption = CompareOption.ONE_METRIC;
	
	private boolean excludingFailed = false;
	
	private boolean ignoreNoBuildDays = false;
	
	/**
	 * Controls whether the header's comparison range is shown.
	 */
	private boolean compareToPast = false;
	
	/**
	 * Starts empty; the setter keeps the caller's list rather than a copy.
	 */
	private List<Long> comparisonConfigs = new ArrayList<Long>();
	
	public ViewOption() {
		primaryDateRange = new DateRange();
		// The default comparison range is the month ending where the primary range begins;
		// addMonths clamps to month ends, so a begin date on the 31st after a 30-day month yields
		// a comparison start on the 30th.
		Date comparisonBeginDate = DateUtils.addMonths(primaryDateRange.getBeginDate(), -1);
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
}
