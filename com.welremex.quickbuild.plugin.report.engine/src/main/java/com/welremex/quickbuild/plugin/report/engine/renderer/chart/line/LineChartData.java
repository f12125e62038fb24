/*
 * Turns a data report and a list of builds into one line-chart series. build picks a grouping:
 * groupByVersion emits one point per build, and groupByDate emits one point per day, week or month
 * interval. Both passes walk the builds and report rows forward with a shared IndexTracker, so
 * they depend on rows and builds being sorted by build id, and on builds being sorted by date.
 * Each match moves a cursor, so later lookups resume where earlier ones stopped. The grouping
 * passes update the series-wide extremes and totals directly, while addItem sums the build counts.
 * toXML writes the series and its points as a series element.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.chart.line;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datatype.BooleanType;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.datatype.EnumType;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.DataType;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.XMLSerializable;
import com.welremex.quickbuild.plugin.report.engine.renderer.LineChartOption;
import com.welremex.quickbuild.plugin.report.engine.util.BuildFragment;
import com.welremex.quickbuild.plugin.report.engine.util.Builds;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.util.DateRange;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.joda.time.DateTimeConstants;
import org.joda.time.MutableDateTime;

public class LineChartData implements XMLSerializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Chart setting of this data.
	 */
	protected final LineChartSetting setting;
	
	/**
	 * Chart option of this data.
	 */
	protected final LineChartOption chartOption;
	
	/**
	 * Line Series 
	 */
	protected List<LineChartItem> items = Lists.newArrayList();
	
	/**
	 * Maximum data in this time period
	 */
	protected double max = 0;
	/**
	 * Starts at Double.MAX_VALUE as a marker for no value yet; getMin, getPeriodMax and toXML all
	 * test for it and report 0 or leave the attribute out instead.
	 */
	protected double min = Double.MAX_VALUE;
	
	/**
	 * max point in a period of time
	 */
	protected double periodMax = 0;
	/**
	 * Starts at 0, unlike min, so Math.min updates move it only when a plotted value is negative.
	 */
	protected double periodMin = 0;
	
	/**
	 * totalValue in this time period
	 */
	protected double totals = 0;
	
	/**
	 * Succeeded Builds in this time period;
	 */
	protected int succeeded = 0;
	
	/**
	 * Failed Builds in this time period;
	 */
	protected int failed = 0;
	
	/**
	 * total Builds in this time period;
	 */
	protected int totalBuilds = 0;
	
	/**
	 * valid Builds(have value of this data) in this time period;
	 */
	protected int validBuilds = 0;

	/**
	 * Either argument may be null here; build rejects a null setting or option with a
	 * NullPointerException from Preconditions.
	 */
	public LineChartData(LineChartSetting setting, LineChartOption chartOption) {
		this.setting = setting;
		this.chartOption = chartOption;
	}
	
	public List<LineChartItem> getItems() {
		return items;
	}
	
	public LineChartItem getItem(int index) {
		return items.get(index);
	}
	
	public int size() {
		return items.size();
	}
	
	/**
	 * Divides by valid builds only, so in groupByVersion a build with no row adds 0 to totals but
	 * is not counted; e.g. totals 30 over 3 valid builds gives 10, and no valid builds gives 0
	 * instead of dividing by zero.
	 */
	public double getAverage() {
		if (validBuilds == 0)
			return 0;
		else
			return totals / validBuilds;
	}
	
	/**
	 * Values are formatted with getDataType, so boolean and enum columns print as percentages; Min
	 * shows 0 while no value was seen, and the build count is appended only when at least one
	 * build had data.
	 */
	public String getSummaryInfo() {
		StringBuffer sb = new StringBuffer();
		sb.append("Max: ").append(this.getDataType().asString(getMax())).append(
				", Min: ").append(this.getDataType().asString(getMin()));
		if (validBuilds > 0) {
			sb.append(" in ").append(validBuilds).append(" valid builds");
		}
		return sb.toString();
	}
	
	/**
	 * Only the build counters are accumulated here; max, min, periodMax, periodMin and totals are
	 * updated by the grouping pass before it calls this method.
	 */
	public void addItem(LineChartItem item) {
		totalBuilds += item.getTotalBuilds();
		validBuilds += item.getValidBuilds();
		failed += item.getFailed();
		succeeded += item.getSucceeded();
	
		items.add(item);
	}
	
	public void build(DataReport report, Builds builds) {
		Preconditions.checkNotNull(chartOption, "ChartOption should be set before build chart data");
		Preconditions.checkNotNull(setting, "ChartSetting should be set before build chart data");
		Preconditions.checkNotNull(report, "Report should not be null");
		
		String columnName = setting.getItem().getValueExpression();
		// A report without the charted column produces no points, leaving items empty and every
		// aggregate at its initial value.
		if (!report.getMeta().hasColumn(columnName)) {
			return;
		}
		
		// Any option other than BY_VERSION goes to date grouping, where getIntervalCount throws
		// IllegalArgumentException unless it is BY_DAY, BY_WEEK or BY_MONTH.
		switch (chartOption.getGroupOption()) {
		case BY_VERSION:
			groupByVersion(report, builds);
			break;
		default:
			groupByDate(report, builds);
		}
	}
	
	static class BuildIdPredicate implements Predicate<DataRow>{
		final Long buildId;
		public BuildIdPredicate(Long buildId) {
			this.buildId = buildId;
		}
		
		/**
		 * The stored id is the receiver of equals, so a row whose buildId is null simply does not
		 * match.
		 */
		public boolean apply(DataRow input) {
			Long buildId = input.getLong("buildId"); //$NON-NLS-1$
			return this.buildId.equals(buildId);
		}
	}
	
	/*
	 * Assume buildId in DataReport is increment order. and buildId in Builds is also increment order;
	 */
	private DataRow findRow(Long buildId, DataReport report, IndexTracker tracker) {
		if (report.isEmpty()) { 
			return null;
		}
		
		
		DataRow row = Iterables.getFirst(report.getRows(), null);
		Long startId = row.getLong("buildId"); //$NON-NLS-1$
		row = Iterables.getLast(report.getRows());
		Long endId = row.getLong("buildId"); //$NON-NLS-1$
		// Ids outside the span between the first and last row ids are rejected without scanning.
		// Inside it, the scan starts at tracker.nextRow and stops at the first larger id, relying
		// on ascending order. With rows 10, 12, 15 and builds 10, 11, 12: build 10 matches row 0
		// and moves nextRow to 1, build 11 meets 12 and gets null, and build 12 matches row 1.
		if (startId <= buildId && endId >= buildId) {
			for (int i = tracker.nextRow; i < report.getRowsCount(); i++) {
				row = report.getRow(i);
				Long idInRow = row.getLong("buildId"); //$NON-NLS-1$
				if (Objects.equal(buildId, idInRow)) {
					tracker.nextRow++;
					return row;
				} else if (idInRow  > buildId){
					break;
				} 
			}
		}
		
		return null;
	}
	
	/*
	 * Order builds by buildId, since report is already ordered by buildId, so the result should be ordered by version increase order;
	 */
	protected void groupByVersion(DataReport report, Builds builds) {
		// An empty report adds no items, not even zero-valued points per build.
		if (report.isEmpty()) {
			return;
		}

		
		String columnName = setting.getItem().getValueExpression();
		IndexTracker tracker = new IndexTracker();
		for (BuildFragment each: builds) {
			LineChartItem item = new LineChartItem();
			// One tracker is shared across the loop so each lookup continues after the previous
			// match; this needs builds iterated in ascending id order.
			DataRow row = findRow(each.getId(), report, tracker);
			
			// A build without a row still gets a point with value 0 and zero valid, succeeded and
			// failed counts, while its totalBuilds is still 1.
			double value = 0;
			boolean hasData = false;
			if (row != null) {
				value = row.getDouble(columnName);
				hasData = true;
			}
			
			if (hasData) {
				// max starts at 0, so the series maximum never drops below 0 even when every value
				// is negative.
				max = Math.max(max, value);
				min = Math.min(min, value);
				
				periodMax = Math.max(periodMax, value);
				periodMin = Math.min(periodMin, value);
				
				item.setValidBuilds(1);
				
				// Counted only for builds that have data: SUCCESSFUL and RECOMMENDED are passed,
				// and any other status is failed.
				boolean passed = each.getStatus() == Build.Status.SUCCESSFUL || each.getStatus() == Build.Status.RECOMMENDED;
				if (passed) {
					item.setSucceeded(1);
				} else {
					item.setFailed(1);
				}
			}
			
			totals += value;
			
			item.setMax(value);
			item.setMin(value);
			item.setValue(value);
			item.setFromBuild(each);
			item.setToBuild(each);
			item.setTotalBuilds(1);

			// A per-build point spans a single instant, the build's begin date at both ends.
			DateRange dateRange = new DateRange(each.getBeginDate(), each.getBeginDate());
			item.setDateRange(dateRange);

			addItem(item);
		}
	}
	
	/*
	 * get how many interval(days/week/month) of the date range
	 */
	protected int getIntervalCount(DateRange dateRange) {
		// groupByDate loops from 0 to this count inclusive, so the chart gets count + 1 points.
		switch (chartOption.getGroupOption()) {
		case BY_DAY:
			return dateRange.days();
		case BY_WEEK:
			return dateRange.weeks();
		case BY_MONTH:
			return dateRange.months();
		default:
			throw new IllegalArgumentException("Group option "
					+ chartOption.getGroupOption() + " is invalid.");
		}
	}
	
	static Date truncToDay(Date date) {
		// Drops the time of day so that findPeriodBuilds compares build dates and range ends by
		// calendar day only.
		return DateUtils.truncate(date, Calendar.DAY_OF_MONTH);
	}
	
	/*
	 * Assume builds data is order increase by build date.
	 */
	protected Builds findPeriodBuilds(Builds builds, DateRange dateRange, IndexTracker tracker) {
		Builds periodBuilds = new Builds();
		
		if (builds.isEmpty()) {
			return periodBuilds;
		}
		
		// Scanning resumes at tracker.nextBuild and moves it once per collected build. The loop
		// ends at the first build whose day is after the range's end day, which relies on builds
		// being ordered by begin date.
		for (int i = tracker.nextBuild; i < builds.size(); i++) {
			BuildFragment b = builds.get(i);
			if (dateRange.contains(b.getBeginDate(), 5)) {
				periodBuilds.add(b);
				tracker.nextBuild++;
			}
			
			if (truncToDay(b.getBeginDate()).after(truncToDay(dateRange.getEndDate())))
				break;
		}
		
		return periodBuilds;
	}
	
	/**
	 * validBuilds and rows are filled together, so the k-th valid build is the build of the k-th
	 * row.
	 */
	protected class PeriodData {
		public Builds periodBuilds = new Builds();
		public Builds validBuilds = new Builds();
		public List<DataRow> rows = Lists.newArrayList();
		public PeriodData() {}
	}
	
	/*
	 * Assume Builds is sorted by build id
	 */
	private static BuildFragment findBuild(Builds list, Long id) {
		// Returns null for an id that ReportUtils rejects, for an empty list, or for an id outside
		// the list's first and last build ids, before asking the list for the build.
		if (!ReportUtils.isBuildIdValid(id) || list.isEmpty()) {
			return null;
		}
		
		if (id < list.getFrom().getId() || id > list.getTo().getId()) {
			return null;
		}
		
		return list.getBuild(id);
	}
	
	/*
	 * Always return a PeriodData object, and never return null
	 */
	protected PeriodData findPeriodData(Builds builds, DataReport report, DateRange dateRange, IndexTracker tracker) {
		PeriodData data = new PeriodData();
		
		data.periodBuilds = this.findPeriodBuilds(builds, dateRange, tracker);
		// With no builds in the interval the row cursor is left untouched, and the item gets zero
		// counts.
		if (data.periodBuilds.isEmpty()) {
			return data;
		}
		
		List<DataRow> rows = report.getRows();		
		long lastBuildId = builds.getTo().getId();
		// Rows are scanned from tracker.nextRow; a row is taken, and the cursor advanced, only
		// when its build falls in this period. The stop test compares with the last id of the
		// whole build list, not of the period.
		for (int i = tracker.nextRow; i < rows.size(); i++) {
			DataRow row = rows.get(i);
			Long buildId = row.getLong("buildId"); //$NON-NLS-1$
			BuildFragment build = findBuild(data.periodBuilds, buildId);
			if (build != null) {
				data.validBuilds.add(build);
				data.rows.add(row);
				tracker.nextRow++;
			}
			
			if (buildId > lastBuildId) {
				break;
			}
		}
			
		return data;
	}
	
	/**
	 * Two forward cursors, one into the build list and one into the report rows. Each grouping
	 * pass makes a fresh instance and threads it through every lookup, so each interval starts
	 * where the last one ended.
	 */
	public static class IndexTracker {
		public int nextBuild = 0;
		public int nextRow = 0;
	}
	
	/*
	 * Assume both builds and reports are sorted by buildId
	 */
	protected void groupByDate(DataReport report, Builds builds) {
		DateRange dateRange = setting.getDateRange();
		int count = getIntervalCount(dateRange);
		
		String columnName = setting.getItem().getValueExpression();
		IndexTracker tracker = new IndexTracker();
		
		// Inclusive bound, so count intervals yield count + 1 points; the first and last of them
		// may be partial periods, as built by getCurrentRange.
		for (int i = 0; i <= count; i++) {
			LineChartItem item = new LineChartItem();

			DateRange currentRange = getCurrentRange(dateRange.getBeginDate(), i, count);
			item.setDateRange(currentRange);
			
			PeriodData data = findPeriodData(builds, report, currentRange, tracker);
			item.setTotalBuilds(data.periodBuilds.size());
			item.setValidBuilds(data.validBuilds.size());
			item.setSucceeded(data.periodBuilds.getSuccesses());
			item.setFailed(data.periodBuilds.getFailed());
			item.setFromBuild(data.periodBuilds.getFrom());
			item.setToBuild(data.periodBuilds.getTo());
		
			List<DataRow> periodRows = data.rows;
			
			// These locals shadow the fields of the same name. periodMin starts at the marker, so
			// an interval with no rows leaves the item's min at Double.MAX_VALUE, which
			// LineChartItem.toXML then omits.
			double periodMax = 0, periodMin = Double.MAX_VALUE, periodTotals = 0;
			for (DataRow each : periodRows) {
				double value = each.getDouble(columnName);
				periodMax = Math.max(periodMax, value);
				periodMin = Math.min(periodMin, value);
				periodTotals += value;
			}
			
			totals += periodTotals;
			
			double periodValue;
			// Average mode divides the interval sum by its valid builds, and otherwise the sum
			// itself is plotted; e.g. rows 4 and 6 give 5 or 10.
			if (setting.getItem().isUseAverage()) {
				periodValue = item.getValidBuilds() == 0 ? 0 : periodTotals / item.getValidBuilds();
			} else {
				periodValue = periodTotals;
			}
			
			if (periodRows.size() > 0) {
				// In average mode the series extremes follow the plotted averages. In sum mode
				// they follow the single-build extremes inside the interval, so with rows 4 and 6
				// max becomes 6 while the plotted value is 10.
				if (setting.getItem().isUseAverage()) {
					max = Math.max(max, periodValue);
					min = Math.min(min, periodValue);
				} else {
					max = Math.max(max, periodMax);
					min = Math.min(min, periodMin);
				}
				
				// this.periodMax and this.periodMin track the extremes of the plotted values
				// themselves, in both modes.
				this.periodMax = Math.max(this.periodMax, periodValue);
				this.periodMin = Math.min(this.periodMin, periodValue);
			}

			item.setValue(periodValue);
			item.setMax(periodMax);
			item.setMin(periodMin);

			addItem(item);
		}
	}
	
	/*
	 * get the i-th interval date range
	 */
	protected DateRange getCurrentRange(Date beginDate, int i, int count) {
		// MutableDateTime keeps beginDate's time of day, and each branch offsets it by i whole
		// days, weeks or months.
		MutableDateTime day = new MutableDateTime(beginDate);
		
		switch (chartOption.getGroupOption()) {
		case BY_DAY:
			// A day interval is a zero-length range with the same instant at both ends.
			day.addDays(i);
			return new DateRange(day.toDate(), day.toDate());
		case BY_WEEK:
			day.addWeeks(i);
			
			// Weeks follow Joda's Monday-to-Sunday week. The first interval runs from the begin
			// date to that week's Sunday, so a Wednesday begin gives Wednesday through Sunday. The
			// last interval runs from its week's Monday to the setting's end date, and the rest
			// are full weeks from DateRange.weekOfDay. When count is 0, only the first-interval
			// form is returned.
			if (i == 0) {
				MutableDateTime sunday = new MutableDateTime(day);
				sunday.setDayOfWeek(DateTimeConstants.SUNDAY);
				return new DateRange(day.toDate(), sunday.toDate());
			} else if (i == count) {
				MutableDateTime monday = new MutableDateTime(day);
				monday.setDayOfWeek(DateTimeConstants.MONDAY);
				return new DateRange(monday.toDate(), setting.getDateRange().getEndDate());
			} else {
				return DateRange.weekOfDay(day.toDate());
			}
		case BY_MONTH:
			day.addMonths(i);
			// Months follow the same pattern: the first interval ends on the last day of the begin
			// month, and the last starts on the first day of its month and ends at the setting's
			// end date.
			if (i == 0) {
				MutableDateTime lastDay = new MutableDateTime(day);
				lastDay.setDayOfMonth(lastDay.dayOfMonth().getMaximumValue());
				return new DateRange(day.toDate(), lastDay.toDate());
			} else if (i == count) {
				MutableDateTime firstDay = new MutableDateTime(day);
				firstDay.setDayOfMonth(firstDay.dayOfMonth().getMinimumValue());
				return new DateRange(firstDay.toDate(), setting.getDateRange().getEndDate());
			} else {
				return DateRange.monthOfDay(day.toDate());
			}
		default:
			throw new IllegalArgumentException("Group option is invalid.");
		}
	}
	
	/**
	 * Version grouping labels a point with its build's version, day grouping with the begin date
	 * as MMM dd, and week or month grouping with the range's short form.
	 */
	public String getLabel(int index) {
		LineChartItem item = this.getItem(index);

		switch (chartOption.getGroupOption()) {
		case BY_VERSION:
			return item.getFromBuild().getVersion();
		case BY_DAY:
			return DataTypes.DATE.asString(item.getDateRange().getBeginDate(), "MMM dd");
		default:
			return item.getDateRange().toShortString();
		}	
	}
	
	public double getMax() {
		return max;
	}

	public void setMax(double max) {
		this.max = max;
	}

	public double getMin() {
		// Maps the unset marker to 0 so callers never see Double.MAX_VALUE.
		return min >= Double.MAX_VALUE ? 0 : min;
	}

	public void setMin(double min) {
		this.min = min;
	}

	public double getPeriodMax() {
		// Tests min, not periodMax, so it reports 0 until some value has been recorded.
		return min >= Double.MAX_VALUE ? 0 : periodMax;
	}

	public void setPeriodMax(double periodMax) {
		this.periodMax = periodMax;
	}
	
	public double getPeriodMin() {
		return periodMin;
	}

	public void setPeriodMin(double periodMin) {
		this.periodMin = periodMin;
	}

	public double getTotals() {
		return totals;
	}

	public void setTotals(double totals) {
		this.totals = totals;
	}
	
	public int getSucceeded() {
		return succeeded;
	}

	public void setSucceeded(int succeeded) {
		this.succeeded = succeeded;
	}

	public int getFailed() {
		return failed;
	}

	public void setFailed(int failed) {
		this.failed = failed;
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

	@Override
	public void fromXML(Element node) {
	}

	@Override
	public Element toXML() {
		// The min attribute is left out while min is still the unset marker; items follow in the
		// order they were added.
		Element node = DocumentHelper.createElement("series");
		node.addAttribute("title", setting.getTitle());
		node.addAttribute("max", String.valueOf(max));
		if (min < Double.MAX_VALUE) {
			node.addAttribute("min", String.valueOf(min));
		}
		
		for (LineChartItem each: items) {
			node.add(each.toXML());
		}
		
		return node;
	}
	

	public DataType getDataType() {
		DataType dataType = setting.getItem().getDataType();
		// Boolean and enum columns are shown as percentages, and all others use the column's own
		// type.
		if (dataType instanceof BooleanType || dataType instanceof EnumType) {
			return DataTypes.PERCENT;
		} else {
			return dataType;
		}
	}
	
	public LineChartSetting getSetting() {
		return setting;
	}

	public LineChartOption getChartOption() {
		return chartOption;
	}

	/**
	 * Replaces the points without recomputing counters or extremes, which still reflect earlier
	 * addItem and grouping calls.
	 */
	public void setItems(List<LineChartItem> items) {
		this.items = items;
	}
}
