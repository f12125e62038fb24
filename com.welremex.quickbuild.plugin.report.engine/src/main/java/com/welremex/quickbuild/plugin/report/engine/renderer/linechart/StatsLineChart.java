/*
 * Builds a JFreeChart XY line chart from a LineChartReportSet, with one single-series dataset per
 * report, plotted at x = row index + lower. The constructors call initialize, which picks the
 * domain offset and tick spacing and converts every report into a dataset. While converting, it
 * records which report row each plotted item came from. getChart then assembles the plot, one
 * shared domain axis, range axes grouped by data type, and one renderer per dataset. The
 * item-to-row maps are shared state that tooltips and renderers read later, because rows skipped
 * for having no builds make item numbers differ from row numbers.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.linechart;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datatype.BooleanType;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypeFactory;
import com.welremex.quickbuild.plugin.report.engine.datatype.DurationType;
import com.welremex.quickbuild.plugin.report.engine.datatype.PercentType;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.DataType;
import com.welremex.quickbuild.plugin.report.engine.util.DateRange;
import com.welremex.quickbuild.web.chart.ChartUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.wicket.model.IModel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.Range;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.joda.time.DateTime;

public class StatsLineChart {

	private final LineChartReportSet reportset;

	private XYDataset[] datasets;

	/**
	 * Largest row count across the reports; later rows are not plotted, and it sets the domain
	 * axis width.
	 */
	private int maxLength;
	
	/**
	 * Spacing between domain ticks, in x units.
	 */
	private int steps;
	
	/**
	 * Offset added to every row index to get its x value, chosen so ticks at multiples of steps
	 * fall on meaningful rows.
	 */
	private int lower;
	
	/**
	 * One map per report, from item number in its dataset to row index in the report.
	 */
	private List<Map<Integer, Integer>> itemToRowIndexMap;
	
	public StatsLineChart(IModel reportsetModel) {
		// The model object must be a LineChartReportSet, otherwise the cast throws
		// ClassCastException.
		this.reportset = (LineChartReportSet) reportsetModel.getObject();
		initialize();
	}

	public StatsLineChart(LineChartReportSet reportset) {
		this.reportset = reportset;
		initialize();
	}

	protected void initialize() {
		maxLength = reportset.getMaxRows();
		datasets = new XYDataset[reportset.size()];
		itemToRowIndexMap = new ArrayList<Map<Integer, Integer>>();
		
		DateRange dateRange = reportset.getViewOption().getPrimaryDateRange();
		// With five rows or fewer, every row gets its own tick.
		if (maxLength <= 5) {
			lower = 0;
			steps = 1;
		} else {
			if (reportset.getGroupOption() == GroupOption.BY_DAY) {
				// Joda numbers Monday as 1, so Mondays land on multiples of 7; e.g. a Wednesday
				// start gives lower 2, so row 5 (Monday) sits at x 7.
				lower = new DateTime(dateRange.getBeginDate()).getDayOfWeek()-1;
				int weeks = dateRange.weeks();
				if (weeks <= 5) {
					steps = 7;
				} else {
					// Keeps the label count near five; e.g. 12 weeks gives (12/5+1)*7 = 21, a tick
					// every three weeks.
					steps = (weeks/5+1)*7;
				}
			} else {
				// E.g. maxLength 23 gives remainder 3, lower 1 and steps 4, so ticks at 4, 8 … 20
				// fall on rows 3, 7 … 19 within x range 1..23.
				int m = maxLength%5;
				lower = m/2;
				steps = maxLength/5;
			}
			
		}
		// The map for report i must exist before reportToDataset(i), which fetches it by index.
		for (int i=0; i<reportset.size(); i++) {
			itemToRowIndexMap.add(new HashMap<Integer, Integer>());
			datasets[i] = reportToDataset(i);
		}
	}

	public JFreeChart getChart() {
		Plot plot = getPlot();
		if (plot == null)
			return null;

		// No title, default font, and no legend.
		JFreeChart chart = new JFreeChart(null, null, plot, false);
		customizeChart(chart);
		return chart;
	}

	protected void customizeChart(JFreeChart chart) {
		chart.setBackgroundPaint(Color.white);
	}

	protected Plot getPlot() {
		XYPlot plot = new XYPlot();

		plot.setBackgroundAlpha(0.5F);
		plot.setBackgroundPaint(Color.WHITE);
		plot.setNoDataMessage("No Data Available");
		plot.setDomainGridlinesVisible(true);
		plot.setRangeGridlinesVisible(true);
		plot.setDomainGridlinePaint(Color.LIGHT_GRAY);
		plot.setRangeGridlinePaint(Color.LIGHT_GRAY);
		// Dataset 0 is drawn first and later reports are drawn on top of it.
		plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
		plot.setOutlineVisible(false);
		plot.setDomainZeroBaselineVisible(false);
		// createRangeAxes installs renderers and maps dataset indexes to axes, matching the
		// setDataset indexes below.
		createDomainAxes(plot);
		createRangeAxes(plot);

		for (int i=0; i<datasets.length; i++)
			plot.setDataset(i, datasets[i]);

		// Every dataset shares domain axis 0.
		plot.mapDatasetToDomainAxis(0, 0);

		return plot;
	}

	protected XYDataset reportToDataset(int index) {
		LineChartReport report = getReport(index);
		XYSeries series = new XYSeries(report.getMeta().getTitle());

		Map<Integer, Integer> itemRowMap = itemToRowIndexMap.get(index);
		int item = 0;
		for (int i=0; i<maxLength && i<report.getRowsCount(); i++) {
			DataRow row = report.getRow(i);
			// Only column 0 is plotted; a null value is drawn as 0.
			Double value = (Double) DataTypeFactory.DOUBLE.typeCast(row.getValue(0));
			if (value == null)
				value = 0.0;
			
			// Unboxing requires _BUILDSTOTAL to be a non-null Integer, otherwise a
			// NullPointerException is thrown.
			int builds = (Integer)row.getValue("_BUILDSTOTAL"); 
			// When no-build days are ignored, skipped rows leave x gaps without advancing item;
			// e.g. rows 0,1,2 with row 1 empty map items 0→0 and 1→2.
			if (builds!=0 || !reportset.isIgnoreNoBuildDays()) {
				series.add(i+lower, value);
				itemRowMap.put(item++, i);
			}
		}

		XYSeriesCollection dataset = new XYSeriesCollection();
		dataset.addSeries(series);
		return dataset;
	}

	protected void createDomainAxes(XYPlot plot) {
		NumberAxis axis = new NumberAxis("");
		axis.setAxisLineVisible(true);
		
		// The range spans every possible x value; with a single row, length is 0 and the axis
		// keeps its automatic range.
		int length = maxLength-1;
		if (length > 0) {
			Range range = new Range(lower, length+lower);
			axis.setRangeWithMargins(range);
		}
		
		// Tick labels are produced through DomainTickUnit, so they show row labels, not numbers.
		axis.setTickUnit(new DomainTickUnit(steps));
		axis.setTickMarksVisible(true);
		
		axis.setAxisLineVisible(false);
		axis.setTickLabelPaint(new Color(102, 102, 102));
		plot.setDomainAxis(0, axis);
	}

	/**
	 * Routes tick label formatting to the enclosing chart's domainValueToString.
	 */
	private class DomainTickUnit extends NumberTickUnit {
		
		private static final long serialVersionUID = 1L;

		public DomainTickUnit(double size) {
			super(size);
		}

		@Override
		public String valueToString(double value) {
			return domainValueToString(value);
		}
	}
	
	protected String domainValueToString(double value) {
		LineChartReport report = getReport(0);
		// Undoes the lower offset; labels come from report 0 only, and ticks outside its rows
		// (e.g. x 0 when lower is 2) stay blank.
		int rowIndex = new Double(value-lower).intValue();
		if (rowIndex < 0 || rowIndex >= report.getRowsCount())
			return "";
		DataRow row = report.getRow(rowIndex);
		return row.getValueAsString("_LABEL");
	}

	/**
	 * Per data type: how many reports use it, their largest maximum, their indexes, the axis built
	 * for it, and its slot on the plot.
	 */
	private class LineGroup {
		
		private int num = 0;
		
		private double max = 0;
		
		private List<Integer> indexes = new ArrayList<Integer>();
		
		private NumberAxis axis;
		
		private int axisIndex;

		public int getNum() {
			return num;
		}

		public void setNum(int num) {
			this.num = num;
		}

		public double getMax() {
			return max;
		}

		public void setMax(double max) {
			this.max = max;
		}

		public List<Integer> getIndexes() {
			return indexes;
		}

		public NumberAxis getAxis() {
			return axis;
		}

		public void setAxis(NumberAxis axis) {
			this.axis = axis;
		}

		public int getAxisIndex() {
			return axisIndex;
		}

		public void setAxisIndex(int axisIndex) {
			this.axisIndex = axisIndex;
		}

	}
	
	protected void createRangeAxes(XYPlot plot) {
		Map<DataType, LineGroup> groups = new HashMap<DataType, LineGroup>();
		for (int i=0; i<reportset.size(); i++) {
			LineChartReport report = reportset.get(i);
			DataType type = report.getDataType(0);
			
			// treat Boolean as Percent
			if (type instanceof BooleanType) {
				// Reports of Boolean type share a group and axis with Percent reports.
				type = DataTypeFactory.PERCENT;
			}
			
			LineGroup group = groups.get(type);
			
			Double max = report.getMaxValue();
			if (max == null)
				max = 0.0;
			
			if (group == null) {
				group = new LineGroup();
				group.setNum(1);
				group.setMax(max);
				groups.put(type, group);
			} else {
				group.setNum(group.getNum()+1);
				group.setMax(Math.max(group.getMax(), max));
			}
			
			group.getIndexes().add(i);
		}
		
		for (DataType key: groups.keySet()) {
			LineGroup g = groups.get(key);
			NumberAxis axis = createRangeAxis(g.getMax(), key);
			g.setAxis(axis);
		}
		
		// Report 0's type takes axis 0; Boolean is folded again so the lookup matches the key used
		// when grouping.
		DataType primaryType = reportset.get(0).getDataType(0);
		if (primaryType instanceof BooleanType)
			primaryType = DataTypeFactory.PERCENT;
		LineGroup group = groups.get(primaryType);
		group.setAxisIndex(0);
		plot.setRangeAxis(0, groups.get(primaryType).getAxis());
		
		// find the max number for secondary data type 
		DataType secondType = primaryType;
		int maxNumber = 0;
		for (DataType key: groups.keySet()) {
			LineGroup g = groups.get(key);
			if (DataTypeFactory.isSameType(primaryType, key))
				continue;
			// On a tie, the first group in HashMap iteration order wins, and that order is
			// unspecified.
			if (g.getNum() > maxNumber) {
				secondType = key;
				maxNumber = g.getNum();
			}
		}
		
		if (!DataTypeFactory.isSameType(primaryType, secondType)) {
			LineGroup g = groups.get(secondType);
			g.setAxisIndex(1);
			plot.setRangeAxis(1, g.getAxis());
		}
		
		// Remaining types get hidden axes from slot 2 upward, so their lines still scale
		// independently.
		if (groups.size() > 2) {
			int axisIndex = 2;
			for (DataType key: groups.keySet()) {
				if (DataTypeFactory.isSameType(key, primaryType))
					continue;
				if (DataTypeFactory.isSameType(key, secondType))
					continue;
				LineGroup g = groups.get(key);
				g.setAxisIndex(axisIndex);
				plot.setRangeAxis(axisIndex, g.getAxis());
				g.getAxis().setVisible(false);
				axisIndex++;
			}
		}
		
		for (int i=0; i<reportset.size(); i++) {
			DataType key = reportset.get(i).getDataType(0);
			if (key instanceof BooleanType)
				key = DataTypeFactory.PERCENT;
			LineGroup g = groups.get(key);
			// Every group has an axis slot by now, so each dataset is drawn against its own type's
			// scale.
			plot.mapDatasetToRangeAxis(i, g.getAxisIndex());
			XYLineAndShapeRenderer renderer = createRenderer(i);
			plot.setRenderer(i, renderer);
		}
	}

	private NumberAxis createRangeAxis(Double upper, final DataType dataType) {
		NumberAxis axis = new NumberAxis("");
		double actual = getRangeUpper(dataType, upper);
		axis.setRangeWithMargins(new Range(0, actual));
		axis.setAxisLineVisible(false);
		axis.setTickUnit(createRangeTickUnit(actual, dataType));
		axis.setTickLabelPaint(new Color(102, 102, 102));
		return axis;
	}

	/**
	 * Percent and Boolean axes end at 1. Durations round up to the next multiple of 10, 2000 or
	 * 20000 by size, and other types to the next multiple of 10. The result is always strictly
	 * above the input: 4321 gives 6000, 40 gives 50, and null gives 1 (10 for non-percent types).
	 */
	private double getRangeUpper(final DataType dataType, Double upper) {
		// percent values top out at 1, others are rounded up to the next step
		Double actualUpper;
		if (upper == null)
			actualUpper = 1.0;
		else
			actualUpper = upper;
		
		if (dataType instanceof BooleanType
				|| dataType instanceof PercentType) {
			return 1;
		} else if (dataType instanceof DurationType) {
			if (actualUpper < 1000) {
				long i = actualUpper.longValue()/10;
				return (i+1)*10;
			} else if (actualUpper < 10000) {
				long i = actualUpper.longValue()/2000;
				return (i+1)*2000;
			} else {
				long i = actualUpper.longValue()/20000;
				return (i+1)*20000;
			}
		}
		
		long i = actualUpper.longValue()/10;
		return (i+1)*10;
	}
	
	private NumberTickUnit createRangeTickUnit(double max, final DataType dataType) {
		// Half the upper bound as the unit gives ticks at 0, max/2 and max.
		return new NumberTickUnit(max/2) {

			private static final long serialVersionUID = 1L;

			@Override
			public String valueToString(double value) {
				if (dataType instanceof BooleanType
						|| dataType instanceof PercentType) {
					return DataTypeFactory.PERCENT.asString(value, "#%");
				} else if (dataType instanceof DurationType) {
					return dataType.asString(value, "HH:mm:ss");
				}
				
				return dataType.asString(value);
			}
		};
	}

	protected LineChartReport getReport(int index) {
		return reportset.get(index);
	}

	protected XYLineAndShapeRenderer createRenderer(int index) {
		// Markers are shown only under 50 points; this reads a dataset built in initialize.
		boolean withShape = datasets[index].getItemCount(0)<50;
		LineRenderer renderer = new LineRenderer(withShape, index);
		customizeRenderer(renderer);
		return renderer;
	}
	
	private void customizeRenderer(LineRenderer renderer) {
		int index = renderer.getIndex();
		if (index==0)
			renderer.setSeriesStroke(0, ChartUtils.getPrimaryStroke());
		else
			renderer.setSeriesStroke(0, ChartUtils.getSecondaryStroke());
		// Colors are indexed by report, so the report count must not exceed DEFAULT_COLORS'
		// length.
		renderer.setSeriesPaint(0, ChartUtils.DEFAULT_COLORS[index]);
		renderer.setSeriesFillPaint(0, ChartUtils.DEFAULT_COLORS[index]);
		if (renderer.isWithShape()) {
			renderer.setUseFillPaint(true);
			renderer.setSeriesShapesVisible(0, true);
			if (index==0)
				renderer.setSeriesShape(0, ChartUtils.getPrimaryShape());
			else
				renderer.setSeriesShape(0, ChartUtils.getSecondaryShape());
			
			renderer.setUseOutlinePaint(true);
			renderer.setSeriesOutlineStroke(0, new BasicStroke(1));
			renderer.setSeriesOutlinePaint(0, Color.white);
		} else {
			renderer.setBaseShapesVisible(false);
		}
		renderer.setBaseToolTipGenerator(createTooltipGenerator(index));
	}
	
	private XYToolTipGenerator createTooltipGenerator(final int index) {
		return new StatsTooltipGenerator(index);
	}
	
	private class StatsTooltipGenerator extends StandardXYToolTipGenerator {

		private static final long serialVersionUID = 1L;
		
		private final int index;

		public StatsTooltipGenerator(int index) {
			this.index = index;
		}
		
		@Override
		public String generateLabelString(XYDataset dataset, int series,
				int item) {
			int size = dataset.getItemCount(series);
			// Above 50 items only every (size/50+1)-th item and the last get a tooltip; e.g. 120
			// items give 0, 3 … 117 and 119.
			boolean hasTooltip = size<=50 || (item%(size/50+1)==0) || item==(size-1);
			if (!hasTooltip)
				return "";
			
			StringBuffer sb = new StringBuffer();
			sb.append("<div class=\"tooltip-wrapper\">");
			// The item is translated to a row once, and that same row index is then looked up in
			// every report, so one tooltip lists all reports.
			int rowIndex = itemToRowIndexMap.get(index).get(item);
			
			// The date range line comes from this report's row and is left out when grouping by
			// version.
			if (reportset.getGroupOption()!=GroupOption.BY_VERSION) {
				LineChartReport report = getReport(index);
				DataRow row = report.getRow(rowIndex);
				sb.append("<p class=\"light-text\">").append(row.getValueAsString("_DATE_RANGE")).append("</p>");
			}
			
			for (int i=0; i<reportset.size(); i++) {
				LineChartReport report = reportset.get(i);
				sb.append("<div class=\"tooltip-").append(i).append(" ");
				if (i==0)
					sb.append(" first");
				if (i==reportset.size()-1)
					sb.append(" last");
				sb.append("\"><p>");
				
				// A report with fewer rows shows N/A for this row.
				if (rowIndex >= report.getRowsCount()) {
					sb.append(report.getMeta().getTitle()).append(": ").append("<strong>N/A</strong>");
				} else {
					DataRow row = report.getRow(rowIndex);
					// Grouping by version puts build info before the tooltip text; other groupings
					// reverse the order.
					if (reportset.getGroupOption()==GroupOption.BY_VERSION) {
						sb.append(row.getValueAsString("_BUILD_INFO")).append("<br/>");
						sb.append(row.getValueAsString("_TOOLTIP"));
					} else {
						sb.append(row.getValueAsString("_TOOLTIP")).append("<br/>");
						sb.append(row.getValueAsString("_BUILD_INFO"));
					}
				}
				sb.append("</p></div>");
			}
			return sb.toString();
		}
	}

	/**
	 * For markers whose row had no builds, swaps fill and outline paint, so the marker is drawn
	 * with the series color as outline around a white fill.
	 */
	private class LineRenderer extends XYLineAndShapeRenderer {

		private static final long serialVersionUID = 1L;

		private final boolean withShape;
		
		private final int index;

		public LineRenderer(boolean withShape, int index) {
			this.withShape = withShape;
			this.index = index;
		}

		/**
		 * Returns false for items missing from the map or beyond the report's rows.
		 */
		private boolean hasBuild(int item) {
			Map<Integer, Integer> itemRowMap = itemToRowIndexMap.get(index);
			Integer i = itemRowMap.get(item);
			if (i == null)
				return false;
			LineChartReport report = getReport(index);
			if (i >= report.getRowsCount())
				return false;
			DataRow row = report.getRow(i);
			Integer builds = (Integer)row.getValue("_BUILDSTOTAL");
			
			if (builds > 0) 
				return true;
			else
				return false;
		}
		
		@Override
		public Paint getItemFillPaint(int series, int item) {
			if (withShape && !hasBuild(item))
				return super.getItemOutlinePaint(series, item);
			
			return super.getItemFillPaint(series, item);
		}

		@Override
		public Paint getItemOutlinePaint(int series, int item) {
			if (withShape && !hasBuild(item))
				return super.getItemFillPaint(series, item);
			
			return super.getItemOutlinePaint(series, item);
		}

		public boolean isWithShape() {
			return withShape;
		}

		public int getIndex() {
			return index;
		}
		
	}
}
