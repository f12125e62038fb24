package com.welremex.quickbuild.plugin.report.engine.renderer.chart.line;

import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.StatisticsItem;
import com.welremex.quickbuild.util.DateRange;

import java.io.Serializable;

/**
 * What one series of a line chart shows: the statistics item, the series title and the date range
 * it covers. The title defaults to the item's title.
 */
public class LineChartSetting implements Serializable {

	private static final long serialVersionUID = 1L;

	private final StatisticsItem item;
	
	private String title;
	
	private DateRange dateRange;

	public LineChartSetting(StatisticsItem item) {
		this.item = item;
		this.title = item.getTitle();
	}

	public StatisticsItem getItem() {
		return item;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public DateRange getDateRange() {
		return dateRange;
	}

	public void setDateRange(DateRange dateRange) {
		this.dateRange = dateRange;
	}

}
