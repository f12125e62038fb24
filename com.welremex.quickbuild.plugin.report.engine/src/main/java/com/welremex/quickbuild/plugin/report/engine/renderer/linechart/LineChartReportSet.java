/*
 * An ordered list of line-chart reports: the first entry is the primary report and the rest are
 * comparisons. It also holds the view option whose compare and group settings it passes through.
 * add rejects null and any report whose title matches one already present. Titles therefore stay
 * unique among reports added through add, including the constructors.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.linechart;

import com.welremex.quickbuild.plugin.report.engine.renderer.statistics.ViewOption;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("serial")
public class LineChartReportSet extends ArrayList<LineChartReport> {
	
	private static final long serialVersionUID = 1L;
	
	private final ViewOption viewOption;
	
	public LineChartReportSet(ViewOption option) {
		viewOption = option;
	}
	
	public LineChartReportSet(LineChartReport baseReport, ViewOption option) {
		add(baseReport);
		viewOption = option;
	}
	
	public LineChartReportSet(LineChartReport baseReport, LineChartReport comparingReport, 
			ViewOption option) {
		add(baseReport);
		add(comparingReport);		
		viewOption = option;
	}
	
	/**
	 * Returns true for a duplicate title without storing it, so the return value does not show
	 * whether the report was added.
	 */
	@Override
	public boolean add(LineChartReport report) {
		if (report == null) {
			return false;
		}
		if (hasReport(report)) {
			return true;
		}
		return super.add(report);		
	}
	
	/**
	 * Titles are compared with equals. An entry with a null title never matches.
	 */
	public boolean hasReport(LineChartReport report) {
		if (report == null) {
			return false;
		}
		String reportTitle = report.getMeta().getTitle();
		for (LineChartReport reportLoop:this) {
			String title = reportLoop.getMeta().getTitle();
			if (title != null && title.equals(reportTitle)) {
				return true;
			}
		}
		return false;		
	}
	
	public LineChartReport getPrimaryReport() {
		if (size() == 0) {
			return null;
		}
		return get(0);
	}
	
	public LineChartReport[] getComparisonReports() {
		// This guard covers the empty list, where subList(1, 0) would throw. With one report,
		// subList(1, 1) gives an empty array.
		if (size() < 1) {
			return new LineChartReport[0];
		}
		List<LineChartReport> list = subList(1, size());
		return list.toArray(new LineChartReport[list.size()]);		
	}
	
	/**
	 * Returns the largest row count among the reports, or 0 when the list is empty.
	 */
	public int getMaxRows() {
		int value = 0;
		for (LineChartReport report:this) {
			value = Math.max(value, report.getRowsCount());
		}
		return value;
	}

	public CompareOption getCompareOption() {
		return viewOption.getCompareOption();
	}

	public GroupOption getGroupOption() {
		return viewOption.getGroupOption();
	}
	
	public boolean isCompareToPast() {
		return viewOption.isCompareToPast();
	}

	public boolean isIgnoreNoBuildDays() {
		// Version grouping has no day periods, so no-build days are never ignored.
		if (getGroupOption() == GroupOption.BY_VERSION) {
			return false;
		} else {
			return viewOption.isIgnoreNoBuildDays();
		}
	}
	
	public ViewOption getViewOption() {
		return viewOption;
	}
}
