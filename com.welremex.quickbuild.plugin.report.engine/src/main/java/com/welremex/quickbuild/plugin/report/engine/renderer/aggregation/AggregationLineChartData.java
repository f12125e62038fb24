/*
 * Turns an aggregation report, whose rows carry a day column and metric columns, into line chart
 * points, one per date interval of the chart setting. build checks its inputs and hands off to
 * groupByDate, which walks the intervals in order and asks findPeriodData for each interval's
 * rows. An IndexTracker shared across those calls lets each scan resume where the last one
 * stopped. Totals, extremes and the row count gathered along the way feed getAverage and
 * getSummaryInfo.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.aggregation;

import com.google.common.base.Preconditions;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.renderer.LineChartOption;
import com.welremex.quickbuild.plugin.report.engine.renderer.chart.line.LineChartData;
import com.welremex.quickbuild.plugin.report.engine.renderer.chart.line.LineChartItem;
import com.welremex.quickbuild.plugin.report.engine.renderer.chart.line.LineChartSetting;
import com.welremex.quickbuild.plugin.report.engine.util.MathUtils;
import com.welremex.quickbuild.util.DateRange;

import java.util.Date;
import java.util.List;

public class AggregationLineChartData extends LineChartData {

	private static final long serialVersionUID = 1L;
	
	private int totalRows = 0;

	public AggregationLineChartData(LineChartSetting setting, LineChartOption chartOption) {
		super(setting, chartOption);
	}

	public void build(DataReport report) {
		Preconditions.checkNotNull(chartOption, "ChartOption should be set before build chart data");
		Preconditions.checkNotNull(setting, "ChartSetting should be set before build chart data");
		Preconditions.checkNotNull(report, "Report should not be null");
		
		String columnName = setting.getItem().getValueExpression();
		// A report without the configured value column leaves the chart empty instead of failing.
		if(!report.getMeta().hasColumn(columnName)){
			return;
		}
		
		// Only date grouping is supported, which is why AggregationStatsPanel reports by-version
		// as disabled.
		switch (chartOption.getGroupOption()) {
			case BY_VERSION:
				throw new IllegalArgumentException("By version is not applicable to aggregation statistics");
			default:
				groupByDate(report);
		}
	}

	@Override
	public String getSummaryInfo() {
		StringBuffer sb = new StringBuffer();
		sb.append("Max: ").append(getDataType().asString(getMax()))
		  .append(", Min: ").append(getDataType().asString(getMin()));
		return sb.toString();
	}

	@Override
	public double getAverage() {
		// Divides the totals gathered over all periods by the full report's row count, e.g. rows
		// 2, 4 and 6 all matched give 12 / 3 = 4, whatever per-period averaging was used.
		return MathUtils.divide(totals, totalRows);
	}

	protected void groupByDate(DataReport report){
		
		if(report.isEmpty()){
			return;
		}
		this.totalRows = report.getRowsCount();
		
		String columnName = setting.getItem().getValueExpression();
		DateRange dateRange = setting.getDateRange();
		int count = getIntervalCount(dateRange);
		
		IndexTracker nextIndices = new IndexTracker();
		
		// The loop is inclusive, so count intervals yield count + 1 points.
		for (int i = 0; i <= count; i++) {
			LineChartItem item = new LineChartItem();
			
			DateRange currentRange = getCurrentRange(dateRange.getBeginDate(), i, count);
			item.setDateRange(currentRange);
			
			PeriodData data = findPeriodData(report, currentRange, nextIndices);
			List<DataRow> periodRows = data.rows;

			// A period with no rows keeps value 0, max 0 and min Double.MAX_VALUE; because max
			// starts at 0, negative values never lower it.
			double periodMax = 0;
			double periodMin = Double.MAX_VALUE;
			double periodTotals = 0 ;
		
			for (final DataRow each : periodRows) {
				double value = each.getDouble(columnName);
				periodMax = Math.max(periodMax, value);
				periodMin = Math.min(periodMin, value);
				periodTotals += value;
			}

			totals += periodTotals;
			double periodValue = 0;
			
			// With averaging, rows 4 and 8 give a point of 6 and the overall max and min use 6;
			// without it the point is 12 while max and min take the raw row extremes 8 and 4.
			if(setting.getItem().isUseAverage()){
				periodValue = periodRows.size() == 0? 0 : periodTotals/periodRows.size();
			}else{
				periodValue = periodTotals;
			}
			
			if (periodRows.size() > 0) {
				item.setValidBuilds(1);
				item.setTotalBuilds(1);
				
				if (setting.getItem().isUseAverage()) {
					max = Math.max(max, periodValue);
					min = Math.min(min, periodValue);
				} else {
					max = Math.max(max, periodMax);
					min = Math.min(min, periodMin);
				}
				
				this.periodMax = Math.max(this.periodMax, periodValue);
				this.periodMin = Math.min(this.periodMin, periodValue);
			}
			item.setValue(periodValue);
			item.setMax(periodMax);
			item.setMin(periodMin);
			addItem(item);
		}
	}
	
	protected PeriodData findPeriodData(DataReport report, DateRange range, IndexTracker tracker) {
		PeriodData data = new PeriodData();
		for(int i=tracker.nextRow; i<report.getRowsCount(); i++){
			DataRow row  = report.getRow(i);
			Date date = (Date)DataTypes.DATE.typeCast(row.getValue("day"));
			// Stopping at the first row dated after the range end assumes rows sorted by day
			// ascending; the tracker advances by one for each matched row.
			if (date.after(range.getEndDate())){
				break;
			}else if(range.contains(date)){
				data.rows.add(row);
				tracker.nextRow++;
			}
		}
		return data;
	}
}
