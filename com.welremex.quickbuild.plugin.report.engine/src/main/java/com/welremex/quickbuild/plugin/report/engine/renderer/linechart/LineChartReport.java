/*
 * Builds a line-chart data report from the per-build values of another report. It makes one row
 * per build when grouped by version, or one row per day, week or month otherwise. load picks the
 * path. Each loader looks up column 0's value for a build by "buildId", fills the row's value plus
 * "_"-prefixed extra columns (label, tooltip, build info, stats flag), and updates running max,
 * min, totals and build counters kept in fields. These fields are never reset, so repeated loads
 * accumulate. The date path modifies the source report by removing each row it matches.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.linechart;

import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataColumn;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypeFactory;
import com.welremex.quickbuild.plugin.report.engine.datatype.IntegerType;
import com.welremex.quickbuild.plugin.report.engine.datatype.LongType;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.DataType;
import com.welremex.quickbuild.plugin.report.engine.util.BuildFragment;
import com.welremex.quickbuild.plugin.report.engine.util.Builds;
import com.welremex.quickbuild.plugin.report.engine.util.DateRange;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.joda.time.Months;
import org.joda.time.MutableDateTime;

@SuppressWarnings({"unchecked", "serial"})
public class LineChartReport extends DataReport {
	
	private static final long serialVersionUID = 1L;
	
	// maxValue and minValue start at 0, so the extremes always include zero: if every value is
	// positive, minValue stays 0.
	private Double maxValue = 0D;
	
	private Double minValue = 0D;
	
	private Double totals = 0D;
	
	private int successBuilds = 0;
	
	private int failedBuilds = 0;	
	
	// Neither loader updates this; only setTotalBuilds changes it.
	private int totalBuilds = 0;
	
	// In version mode this counts builds not skipped by the failed-build filter. In date mode it
	// counts builds placed into some period.
	private int validBuilds = 0;
		
	private final ChartReportLoadingOption loadingOption;
	
	public LineChartReport(LineChartMetaData meta, ChartReportLoadingOption option) {
		super(meta);
		loadingOption = option;
	}
	
	public void load(DataReport report, List<BuildFragment> builds) {
		// Every option other than BY_VERSION takes the date path. There, getIntervalCount throws
		// IllegalArgumentException for anything but BY_DAY, BY_WEEK or BY_MONTH.
		switch (loadingOption.getGroupOption()) {
		case BY_VERSION:
			loadWhenGroupByVersion(report, builds); break;
		default:
			loadWhenGroupByDate(report, builds);
		}
	}
	
	public void loadWhenGroupByVersion(DataReport report, List<BuildFragment> builds) {
		// Adds no rows when there are no builds, no source report or an empty one, or when the
		// source lacks this report's first column.
		if (builds.isEmpty() || report == null || report.isEmpty()) {
			return;
		}
		
		DataColumn column = getColumn(0);
		if (!report.getMeta().hasColumn(column.getColumnName())) {
			return;
		}
		
		DataType dataType = column.getDataType();
		
		boolean excludingFailed = loadingOption.isExcludingFailed();
		for (BuildFragment buildInfo: builds) {
			// Successes and failures are counted before the filter below, so an excluded failed
			// build still raises failedBuilds but gets no row.
			boolean passed = buildInfo.getStatus() == Build.Status.SUCCESSFUL;
			if (passed) {
				successBuilds++;
			} else {
				failedBuilds++;
			}

			if (excludingFailed && !passed) {
				continue;
			}
			validBuilds++;
			
			DataRow row = addRow();

			DataRow baseRow = report.findRow(new String[]{"buildId"}, 
					new Object[]{buildInfo.getId()});
			// A build with no source row, or with a null value, is plotted as 0. Only the
			// missing-row case shows "N/A" in the tooltip and sets _HAS_STATS to false.
			Double value = 0.0;
			if (baseRow != null) {
				Number n = (Number) baseRow.getValue(column.getColumnName());
				if (n!=null) {
					value = n.doubleValue();
				}
			}
			
			String buildInfoString = "Version: " + getBuildUrl(buildInfo);
			StringBuffer tooltip = new StringBuffer();
			tooltip.append(getMeta().getTitle()).append(": ");
			if (baseRow == null) {
				tooltip.append("<strong>N/A</strong>");
			} else {
				tooltip.append("<strong>").append(dataType.asString(value)).append("</strong>");
			}
			tooltip.append("<br/>");
			
			maxValue = Math.max(value, maxValue);
			minValue = Math.min(value, minValue);
			totals += value;

			row.setValue(0, value);
			// Each version row stands for exactly one build.
			row.setValue("_BUILDSTOTAL", Integer.valueOf(1));
			row.setValue("_LABEL", buildInfo.getVersion());
			row.setValue("_BUILD_INFO", buildInfoString);
			row.setValue("_TOOLTIP", tooltip.toString());
			row.setValue("_HAS_STATS", baseRow != null);
		}
	}
	
	// The link's CSS class is the lowercased status name. The version text is HTML-escaped because
	// it is placed inside markup.
	private String getBuildUrl(BuildFragment buildInfo) {
		StringBuffer html = new StringBuffer();
		html.append("<a href=\"")
			.append(ReportUtils.getBuildUrl(buildInfo))
			.append("\" class=\"build-status ")
			.append(buildInfo.getStatus().name().toLowerCase())
			.append("\">")
			.append(escapeHtml(buildInfo.getVersion()))
			.append("</a>");
		return html.toString();
	}
	
	// Replaces the five HTML-special characters with entities, so "a<b" becomes "a&lt;b". A null
	// input returns null.
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<': escaped.append("&lt;"); break;
			case '>': escaped.append("&gt;"); break;
			case '&': escaped.append("&amp;"); break;
			case '"': escaped.append("&quot;"); break;
			case '\'': escaped.append("&#39;"); break;
			default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
	
	protected void loadWhenGroupByDate(DataReport report, List<BuildFragment> builds) {
		if (builds.isEmpty() || report == null || report.isEmpty()) {
			return;
		}
		
		DataColumn column = getColumn(0);
		if (!report.getMeta().hasColumn(column.getColumnName())) {
			return;
		}
				
		DataType dataType = column.getDataType();
		// An average of whole numbers can be fractional, so the display and cast type switches to
		// double. For example, 3 and 4 average to 3.5.
		if (loadingOption.isCalcAverage() 
				&& (dataType instanceof IntegerType 
						|| dataType instanceof LongType)) {
			dataType = DataTypeFactory.DOUBLE;
		}
		
		DateRange dateRange = loadingOption.getDateRange();
		GroupOption groupOption = loadingOption.getGroupOption();
		int count = getIntervalCount(dateRange, groupOption);
		
		// Holds the positions in builds that are not yet placed. findBuilds removes each position
		// once it is used, so a build lands in at most one period: the first whose range contains
		// its end date.
		List<Integer> indexes = new ArrayList<Integer>();
		for (int i=0; i<builds.size(); i++) {
			indexes.add(i);
		}
		// One row is added per interval, including intervals with no builds.
		for (int i=0; i<count; i++) {
			DateRange currentRange = getCurrentRange(dateRange.getBeginDate(), i, count);
			Builds currentBuilds = findBuilds(builds, indexes, currentRange);
			List<DataRow> currentRows = findRows(report, currentBuilds);
			validBuilds += currentBuilds.size();
			successBuilds += currentBuilds.getSuccesses();
			failedBuilds += currentBuilds.getFailed();
			DataRow row = addRow();
			
			// Per-period extremes also start at 0, so an all-negative period reports a max of 0.
			double currentMaxValue = 0;
			double currentMinValue = 0;
			double currentTotalsValue = 0;
			// Collect max, min and totals of the period
			for (DataRow baseRow:currentRows) {
				Object obj = baseRow.getValue(column.getColumnName());
				// When failed builds are excluded, null values are skipped. Otherwise the value
				// goes through the double cast.
				if (loadingOption.isExcludingFailed() && obj == null) {
					continue;
				}
				Double value = (Double) DataTypeFactory.DOUBLE.typeCast(obj);
				currentMaxValue = Math.max(currentMaxValue, value);
				currentMinValue = Math.min(currentMinValue, value);				
				currentTotalsValue += value;
			}
			
			String tooltip;
			double aggregatedValue;
			if (loadingOption.isCalcAverage()) {
				// Divides by the number of builds in the period, not by the rows found. A total of
				// 10 from 2 rows among 4 builds gives 2.5.
				aggregatedValue = currentBuilds.isEmpty()?0:currentTotalsValue/currentBuilds.size();
				tooltip = "Avg. of " 
						+ getMeta().getTitle() + ": <strong>" 
						+ dataType.asString(aggregatedValue) + "</strong>";
			} else {
				// Totals
				aggregatedValue = currentTotalsValue;
				tooltip = "Totals of "
						+ getMeta().getTitle() + ": <strong>" 
						+ dataType.asString(aggregatedValue) + "</strong>";
			}
			
			maxValue = Math.max(maxValue, aggregatedValue);
			minValue = Math.min(minValue, aggregatedValue);
			// totals always adds the raw period sum, even in average mode, so getTotals is never a
			// sum of averages.
			totals += currentTotalsValue;
			String buildsInfo = formatBuilds(currentBuilds);

			row.setValue(0, dataType.typeCast(aggregatedValue));
			String label = dateRangeToLabel(currentRange);
			row.setValue("_LABEL", label);
			row.setValue("_BUILDSTOTAL", Integer.valueOf(currentBuilds.size()));
			row.setValue("_HAS_STATS", !currentRows.isEmpty());				
			row.setValue("_MAX_VALUE", currentMaxValue);
			row.setValue("_MIN_VALUE", currentMinValue);
			row.setValue("_TOTAL_VALUE", currentTotalsValue);
			row.setValue("_TOOLTIP", tooltip);
			row.setValue("_BUILD_INFO", buildsInfo);
			row.setValue("_DATE_RANGE", currentRange.toString());
		}
	}
		
	// Shows links to the first and last build of the period (only one link for a single build),
	// followed by success and failure counts, or "No build".
	private String formatBuilds(Builds builds) {
		StringBuffer buildsInfo = new StringBuffer();
		buildsInfo.append("<span class=\"light-text\">");
		if (builds.size() == 0) {
			buildsInfo.append("No build");
		} else {
			buildsInfo.append(getBuildUrl(builds.get(0)));
			if (builds.size()>1) {
				buildsInfo.append(" - ").append(getBuildUrl(builds.get(builds.size()-1)));
			}
			buildsInfo.append(" (").append(builds.getSuccesses())
				.append(" success, ")
				.append(builds.getFailed()).append(" failed)");
		}
		buildsInfo.append("</span>");		
		return buildsInfo.toString();
	}

	// Day periods are labelled by their begin date with the "MMMMM d" pattern. Other periods use
	// the range's short string.
	private String dateRangeToLabel(DateRange dateRange) {		
		switch (loadingOption.getGroupOption()) {
		case BY_DAY:
			return DataTypeFactory.DATE.asString(dateRange.getBeginDate(), "MMMMM d");
		default:
			return dateRange.toShortString();
		}
	}
	
	// Returns the i-th period counted from beginDate. A day period begins and ends at the same
	// instant. The first week or month runs from beginDate itself to the end of its week or month.
	// The last runs from the start of its week or month to the overall end date. Middle periods
	// are whole calendar weeks or months. In Joda, setDayOfWeek(7) is Sunday and 1 is Monday.
	private DateRange getCurrentRange(Date beginDate, int i, int count) {
		MutableDateTime currentDate = new MutableDateTime(beginDate);
		switch (loadingOption.getGroupOption()) {
		case BY_DAY:
			currentDate.addDays(i);		
			return new DateRange(currentDate.toDate(), currentDate.toDate());
		case BY_WEEK:
			currentDate.addWeeks(i);
			if (i == 0) {
				MutableDateTime endOfWeek = new MutableDateTime(currentDate);
				endOfWeek.setDayOfWeek(7);
				return new DateRange(currentDate.toDate(), endOfWeek.toDate());
			} else if (i+1 == count) {				
				MutableDateTime startOfWeek = new MutableDateTime(currentDate);
				startOfWeek.setDayOfWeek(1);
				return new DateRange(startOfWeek.toDate(), loadingOption.getDateRange().getEndDate());				
			} else {
				return DateRange.weekOfDay(currentDate.toDate());
			}
		case BY_MONTH:
			currentDate.addMonths(i);
			if (i == 0) {
				MutableDateTime endOfMonth = new MutableDateTime(currentDate);
				endOfMonth.setDayOfMonth(endOfMonth.dayOfMonth().getMaximumValue());
				return new DateRange(currentDate.toDate(), endOfMonth.toDate());
			} else if (i+1 == count) {
				MutableDateTime beginOfMonth = new MutableDateTime(currentDate);
				beginOfMonth.setDayOfMonth(beginOfMonth.dayOfMonth().getMinimumValue());
				return new DateRange(beginOfMonth.toDate(), loadingOption.getDateRange().getEndDate());
			} else { 
				return DateRange.monthOfDay(currentDate.toDate());
			}
		default:
			throw new IllegalArgumentException("Group option is invalid.");
		}
	}

	// One more than the range's days(), weeks() or months(), so both endpoints get a period. For
	// example, days() of 2 yields three day rows.
	private int getIntervalCount(DateRange dateRange, GroupOption groupOption) {
		switch (groupOption) {
		case BY_DAY:
			return dateRange.days() + 1;
		case BY_WEEK:
			return dateRange.weeks() + 1;
		case BY_MONTH:
			return dateRange.months() + 1;
		default:
			throw new IllegalArgumentException("Group option " + groupOption.name() + " is invalid.");
		}
	}

	// Each matched row is removed from the source report, so a later lookup cannot match it again.
	// Builds without a row are skipped, so the result may be shorter than builds.
	protected List<DataRow> findRows(DataReport report, List<BuildFragment> builds) {
		List<DataRow> rows = new ArrayList<DataRow>();
		for (BuildFragment buildInfo:builds) {
			DataRow row = report.findRow(new String[]{"buildId"}, 
					new Object[]{buildInfo.getId()});
			if (row != null) {
				rows.add(row);
				report.removeRow(row);
			}
		}
		return rows;
	}

	// Results keep the original list order, which gives formatBuilds its first and last build.
	// When failed builds are excluded, a non-successful build is dropped from indexes the first
	// time it is seen.
	private Builds findBuilds(List<BuildFragment> builds, List<Integer> indexes, DateRange dateRange) {
		Builds currentBuilds = new Builds();
		Iterator<Integer> it = indexes.iterator();
		while (it.hasNext()) {
			int index = it.next();
			BuildFragment buildInfo = builds.get(index);
			Date buildDate = buildInfo.getEndDate();
			if (loadingOption.isExcludingFailed() && buildInfo.getStatus() != Build.Status.SUCCESSFUL) {
				it.remove();
				continue;
			}
			if (dateRange.contains(buildDate)) {
				currentBuilds.add(buildInfo);
				it.remove();
			}						
		}
		return currentBuilds;
	}
	
	@Override
	public LineChartMetaData getMeta() {
		return (LineChartMetaData) super.getMeta();
	}
	
	public Double getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(Double maxValue) {
		this.maxValue = maxValue;
	}

	public Double getMinValue() {
		return minValue;
	}

	public void setMinValue(Double minValue) {
		this.minValue = minValue;
	}

	public Double getTotals() {
		return totals;
	}

	public void setTotals(Double totals) {
		this.totals = totals;
	}

	public int getSuccessBuilds() {
		return successBuilds;
	}

	public void setSuccessBuilds(int successBuilds) {
		this.successBuilds = successBuilds;
	}

	public int getTotalBuilds() {
		return totalBuilds;
	}

	public void setTotalBuilds(int totalBuilds) {
		this.totalBuilds = totalBuilds;
	}

	public int getValidBuilds() {
		return validBuilds;
	}

	public void setValidBuilds(int validBuilds) {
		this.validBuilds = validBuilds;
	}

	public int getFailedBuilds() {
		return failedBuilds;
	}

	public void setFailedBuilds(int failedBuilds) {
		this.failedBuilds = failedBuilds;
	}
	
	public static void main(String[] args) {
		MutableDateTime startDate = new MutableDateTime(2009, 12, 25, 21, 00, 00, 0);
		MutableDateTime endDate = new MutableDateTime(2009, 12, 26, 10, 00, 00, 0);
		System.out.println(Months.monthsBetween(startDate, endDate).getMonths());
	}
}
