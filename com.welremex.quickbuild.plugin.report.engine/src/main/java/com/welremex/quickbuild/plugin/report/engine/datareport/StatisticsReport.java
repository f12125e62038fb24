/*
 * Data report whose output is split into one file per calendar month, at paths of the form
 * year/month/outputName. getOutputFile picks the last month that a build's begin and end dates
 * span.
 */
package com.welremex.quickbuild.plugin.report.engine.datareport;

import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.util.DateRange;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class StatisticsReport extends DataReport {
	private static final long serialVersionUID = 1L;

	public StatisticsReport(ReportMetaData meta) {
		super(meta);
	}

	public String getOutputFile(Build build) {
		DateRange dateRange = new DateRange(build.getBeginDate(), build.getEndDate());
		String[] files = getOutputFiles(dateRange);
		return files[files.length - 1];
	}

	/**
	 * Steps month by month from the begin date for months()+1 entries. For example, a range
	 * starting in month 12 of year Y with months() of 1 gives Y/12/name and Y+1/1/name; month
	 * numbers are not zero-padded.
	 */
	public String[] getOutputFiles(DateRange dateRange) {
		int months = dateRange.months();
		DateTime dt = new DateTime(dateRange.getBeginDate());
		List<String> result = new ArrayList<String>();
		for (int i = 0; i <= months; i++) {
			StringBuilder sb = new StringBuilder();
			sb.append(dt.getYear() + "/" + dt.getMonthOfYear());
			sb.append("/" + getOutputName());

			result.add(sb.toString());

			dt = dt.plusMonths(1);
		}
		
		return result.toArray(new String[result.size()]);
	}

	@Override
	public StatisticsReport newInstance(boolean withOldValues) {
		StatisticsReport report = new StatisticsReport(getMeta());
		if (withOldValues) {
			// Copies the row list but not the rows, so both reports share the same DataRow
			// objects.
			report.setRows(new ArrayList<DataRow>(getRows()));
		}
		return report;
	}
}
