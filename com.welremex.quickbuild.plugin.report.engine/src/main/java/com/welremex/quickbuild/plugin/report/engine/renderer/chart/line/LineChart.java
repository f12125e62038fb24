/*
 * Builds a JFreeChart line chart in which each series gets its own dataset, renderer and
 * data-type-specific Y axis, and writes the chart's settings to XML. The constructor scans every
 * series once to find the longest series, the value range for each data type and the X-axis tick
 * spacing and offset. getChart then builds the X axis and the Y axes with their renderers before
 * filling the datasets. toDataset records, for each series, which source row each plotted point
 * came from. The tooltip generator and renderer read that mapping later, at draw time, so the
 * datasets must exist before anything is drawn.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.chart.line;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.welremex.quickbuild.plugin.report.engine.datatype.BooleanType;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.datatype.DurationType;
import com.welremex.quickbuild.plugin.report.engine.datatype.PercentType;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.DataType;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.XMLSerializable;
import com.welremex.quickbuild.plugin.report.engine.renderer.CompareOption;
import com.welremex.quickbuild.plugin.report.engine.renderer.GroupOption;
import com.welremex.quickbuild.plugin.report.engine.renderer.LineChartOption;
import com.welremex.quickbuild.plugin.report.engine.renderer.SessionData;
import com.welremex.quickbuild.plugin.report.engine.util.BuildFragment;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.util.DateRange;
import com.welremex.quickbuild.web.chart.ChartUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.velocity.runtime.parser.node.MathUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.joda.time.DateTime;

@SuppressWarnings("serial")
public class LineChart implements XMLSerializable {
	
	private static final long serialVersionUID = 1L;
	
	private final List<LineChartData> chartSeries;
	
	private final LineChartOption chartOption;
	
	/**
	 * Offset added to every row index to get its X value, so that X-axis ticks at multiples of
	 * steps fall on chosen rows; domainValueToString subtracts it again to find a row.
	 */
	private int lower = 0;
	
	/**
	 * Spacing of X-axis ticks in rows, set once in initialize.
	 */
	private int steps = 0;
	
	/**
	 * Length of the longest series; only rows below this are plotted.
	 */
	private int maxRows = 0;
	
	// for each series, there is a row index map
	private List<Map<Integer, Integer>> itemRowIndexMap = Lists.newArrayList();
	
	/**
	 * Per data type, the smallest period minimum and largest period maximum seen across all series
	 * of that type; getRangeUpper reads the max to size the Y axis.
	 */
	private Map<DataType, Range> rangeMap = Maps.newHashMap();
	
	private final boolean showBuildInfo;
	
	/**
	 * The constructor computes every derived field at once, so the series list and option must be
	 * fully populated before it runs.
	 */
	public LineChart(List<LineChartData> chartSeries, boolean showBuildInfo, LineChartOption chartOption) {
		this.chartSeries = chartSeries;
		this.chartOption = chartOption;
		this.showBuildInfo = showBuildInfo;
		initialize();
	}

	protected void initialize() {
		for (LineChartData each : chartSeries) {
			maxRows = Math.max(each.size(), maxRows);
			itemRowIndexMap.add(new HashMap<Integer, Integer>());
			
			// The max starts at 0 rather than negative infinity, so a type's max is never below 0.
			Range range = rangeMap.get(each.getDataType());
			if (range == null) {
				range = new Range(Double.MAX_VALUE, 0d);
				rangeMap.put(each.getDataType(), range);
			}

			range.setMin(Math.min(range.getMin(), each.getPeriodMin()));
			range.setMax(Math.max(range.getMax(), each.getPeriodMax()));
		}
		
		// Tick spacing: up to 5 rows labels every row; BY_DAY uses whole weeks; otherwise about
		// five evenly spaced ticks.
		DateRange dateRange = chartOption.getPrimaryDateRange();
		if (maxRows <= 5) {
			steps = 1;
		} else if (chartOption.getGroupOption() == GroupOption.BY_DAY) {
			// Joda's ISO day of week runs Monday=1 to Sunday=7, so lower is 0 to 6. When each row
			// is one day and the range starts on a Wednesday, lower is 2 and the tick at X=7
			// labels row 5, which is a Monday.
			lower = new DateTime(dateRange.getBeginDate()).getDayOfWeek() - 1;
			int weeks = dateRange.weeks();
			if (weeks <= 5 ) {
				steps = 7;
			} else {
				// Keeps the tick count near five or fewer; for example, 12 weeks gives (2+1)*7 =
				// 21 days between ticks.
				steps = (weeks / 5 + 1) * 7;
			}
		} else {
			// Centres the leftover rows, e.g. maxRows 23 gives m 3, lower 1 and steps 4; maxRows
			// is above 5 here, so steps is at least 1.
			int m = maxRows % 5;
			lower = m / 2;
			steps = maxRows / 5;
		}
	}
	
	public int size() {
		return chartSeries.size();
	}
	
	/**
	 * Returns null when there are no series, because createYAxes reads the first series unguarded.
	 */
	public JFreeChart getChart() {
		if (chartSeries.isEmpty())
			return null;
		
		Plot plot = getPlot();
		if (plot == null)
			return null;
		
		JFreeChart chart = new JFreeChart(null, null, plot, false);
		customizeChart(chart);
		
		return chart;
	}
	
	protected void customizeChart(JFreeChart chart) {
		chart.setBackgroundPaint(Color.WHITE);
	}
	
	protected Plot getPlot() {
		XYPlot plot = new XYPlot();
		plot.setBackgroundAlpha(0.50f);
		plot.setBackgroundPaint(Color.WHITE);
		plot.setNoDataMessage("No Data Available");
		plot.setDomainGridlinesVisible(true);
		plot.setRangeGridlinesVisible(true);
		plot.setDomainGridlinePaint(Color.LIGHT_GRAY);
		plot.setRangeGridlinePaint(Color.LIGHT_GRAY);
		plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
		plot.setOutlineVisible(false);
		plot.setDomainZeroBaselineVisible(false);
		
		createXAxis(plot);
		createYAxes(plot);

		// Datasets are set after createYAxes has mapped dataset i to its axis and renderer, and
		// each toDataset call fills that series' row index map for the tooltips.
		for (int i=0; i<chartSeries.size(); i++) {
			// add data to plot
			plot.setDataset(i, toDataset(i));
		}
		
		plot.mapDatasetToDomainAxis(0, 0);
		
		return plot;
	}
	
	/**
	 * Builds one single-series dataset. Rows without builds are dropped when the option asks for
	 * it, but kept rows keep their row-based X value, so gaps stay visible on the axis.
	 */
	public XYDataset toDataset(int index) {
		LineChartData data = chartSeries.get(index);
		XYSeries series = new XYSeries(data.getSetting().getTitle());

		boolean ignoreNoBuildDays = chartOption.isIgnoreNoBuildDays();
		int itemIndex = 0;
		Map<Integer, Integer> map = itemRowIndexMap.get(index);

		// Stops at maxRows as well as the series length. For rows with builds [3,0,2] and
		// ignoreNoBuildDays set, only rows 0 and 2 are added, and the map becomes {0→0, 1→2}.
		for (int i = 0; i < maxRows && i < data.size(); i++) {
			LineChartItem item = data.getItem(i);
			int builds = item.getTotalBuilds();
			if (builds == 0 && ignoreNoBuildDays) {
				continue;
			}
			series.add(i + lower, item.getValue());
			// XYSeries keeps items sorted by X, and X only grows here, so itemIndex matches the
			// dataset's item index that renderers and tooltips receive.
			map.put(itemIndex++, i);
		}

		XYSeriesCollection dataset = new XYSeriesCollection();
		dataset.addSeries(series);

		return dataset;
	}
	
	/**
	 * Builds the shared domain axis whose ticks step by steps and are labelled from the first
	 * series.
	 */
	protected void createXAxis(XYPlot plot) {
		NumberAxis xaxis = new NumberAxis("");
		xaxis.setAxisLineVisible(true);

		if (maxRows > 1) {
			// Covers X values lower to lower+maxRows-1, which are exactly the positions toDataset
			// uses; with one row or none, the axis keeps its default range.
			xaxis.setRangeWithMargins(lower, maxRows + lower - 1);
		}
		xaxis.setTickUnit(new DomainTickUnit(steps));
		xaxis.setTickMarksVisible(true);
		xaxis.setAxisLineVisible(false);
		
		xaxis.setTickLabelPaint(new Color(102, 102, 102));

		plot.setDomainAxis(0, xaxis);		
	}
	
	@SuppressWarnings("rawtypes")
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
		LineChartData data = chartSeries.get(0);
		// Converts an axis position back to a row; for example, with lower 1 the tick at 0 maps to
		// row -1 and gets an empty label.
		int index = new Double(value - lower).intValue();
		if (index >= 0 && index < data.size()) {
			return data.getLabel(index);
		}
		return "";
	}
	
	/**
	 * Collects the series that share one data type together with the Y axis and axis index they
	 * are drawn against.
	 */
	private class LineGroup {
		private int num = 0;
		private List<Integer> indexes = Lists.newArrayList();
		private NumberAxis axis;
		private int axisIndex;
		public int getNum() {
			return num;
		}
		public void setNum(int num) {
			this.num = num;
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
	
	/**
	 * Groups series by data type. The first series' type gets visible axis 0, and the other type
	 * with the most series gets visible axis 1. Ties go to whichever type the HashMap yields
	 * first, because the count must be strictly greater. Any remaining types get hidden axes from
	 * 2 upward, so each keeps its own scale. Every dataset is then mapped to its group's axis and
	 * given a renderer.
	 */
	protected void createYAxes(XYPlot plot) {
		Map<DataType, LineGroup> groups = new HashMap<DataType, LineGroup>(); 
		for (int i=0; i< chartSeries.size(); i++) {
			LineChartData each = chartSeries.get(i);
			DataType dataType = each.getDataType();
			LineGroup group = groups.get(dataType);
			if (group == null) {
				group = new LineGroup();
				group.setNum(0);
				groups.put(dataType, group);
			}
			group.setNum(group.getNum() + 1);
			group.getIndexes().add(i);
		}
		
		/*
		 * the primary type is the data type of the first series
		 */
		DataType primaryType = chartSeries.get(0).getDataType();
		LineGroup group = groups.get(primaryType);
		group.setAxisIndex(0);
		NumberAxis axis = createYAxis(primaryType);
		group.setAxis(axis);
		plot.setRangeAxis(0, groups.get(primaryType).getAxis());
		
		/*
		 * find the second type which has the most series except the primary type
		 */
		DataType secondType = primaryType;
		// Starting at 0 with a strict comparison means secondType stays equal to primaryType when
		// only one type exists, which skips the second axis.
		int max = 0;
		for (DataType key: groups.keySet()) {
			LineGroup each = groups.get(key);
			if (!Objects.equal(key, primaryType) && each.getNum() > max) {
				secondType = key;
				max = each.getNum();
			} 
		}
		if (!Objects.equal(primaryType, secondType)) {
			LineGroup g = groups.get(secondType);
			axis = createYAxis(secondType);
			g.setAxis(axis);
			g.setAxisIndex(1);
			plot.setRangeAxis(1, g.getAxis());
		}
		
		/*
		 * We just show primary and secondary axis. Make other axis invisible
		 */
		if (groups.size()>2) {
			// Hidden axes are numbered in HashMap iteration order, so which extra type lands on
			// which index is not fixed.
			int axisIndex = 2;
			for (DataType key: groups.keySet()) {
				if (!Objects.equal(key, primaryType) && !Objects.equal(key, secondType)) {
					LineGroup g = groups.get(key);
					axis = createYAxis(key);
					axis.setVisible(false);
					g.setAxis(axis);
					g.setAxisIndex(axisIndex);
					plot.setRangeAxis(axisIndex, axis);
					axisIndex++;
				} 
			}
		}
		
		/*
		 * Map each dataset to Y Axis
		 */
		for (int i=0; i< chartSeries.size(); i++) {
			LineChartData each = chartSeries.get(i);
			DataType dataType = each.getDataType();
			LineGroup g = groups.get(dataType);
			plot.mapDatasetToRangeAxis(i, g.getAxisIndex());
			XYLineAndShapeRenderer renderer = createRenderer(i);
			plot.setRenderer(i, renderer);
		}
	}
	
	/**
	 * Each axis starts at 0 and ends at the rounded upper bound, with ticks at 0, half and full.
	 */
	protected NumberAxis createYAxis(final DataType dataType) {
		NumberAxis axis = new NumberAxis("");
		
		double actual = getRangeUpper(dataType);
		axis.setRangeWithMargins(0, actual);
		axis.setAxisLineVisible(false);
		axis.setTickUnit(createRangeTickUnit(actual, dataType));
		
		axis.setTickLabelPaint(new Color(102, 102, 102));
		
		return axis;
	}
	
	/**
	 * Rounds the type's max up to the next multiple of ten above its tens, e.g. 47.3 gives 50, 100
	 * gives 110 and 7 gives 10. Boolean and percent types are fixed at 1, meaning 100%. rangeMap
	 * must hold an entry for the type, including after setRangeMap.
	 */
	protected double getRangeUpper(DataType dataType) {
		Double max = rangeMap.get(dataType).getMax();

		// A zero max becomes 1 so the axis is never empty; the rounding below then lifts it to 10.
		if (MathUtils.isZero(max))
			max = 1d;
			
		if (dataType instanceof BooleanType || dataType instanceof PercentType) {
			return 1d;
		} else {
			long l = max.longValue() /10;
			if (l>=0 && !MathUtils.isZero(l)) {
				return (l+1)*10;
			} else {
				return 10d;
			}
			
		}
	}
	
	/**
	 * The tick size is half the axis upper bound. Labels are shown as whole percents for boolean
	 * and percent types, as HH:mm:ss for durations and in the type's default format otherwise.
	 */
	protected NumberTickUnit createRangeTickUnit(double max, final DataType dataType) {
		return new NumberTickUnit(max/2) {
			private static final long serialVersionUID = 1L;

			@Override
			public String valueToString(double value) {
				if (dataType instanceof BooleanType || dataType instanceof PercentType) {
					return DataTypes.PERCENT.asString(value, "#%");
				} else if (dataType instanceof DurationType) {
					return dataType.asString(value, "HH:mm:ss");
				} else {
					return dataType.asString(value);
				}
			}

		};
	}
	
	protected XYLineAndShapeRenderer createRenderer(int index) {
		LineRenderer renderer = new LineRenderer(index);

		customizeRenderer(renderer);
		return renderer;
	}
	
	/**
	 * Series 0 gets the primary stroke and shape and later series the secondary ones. Only the
	 * first four series get a fixed colour; others keep the renderer's own paint.
	 */
	protected void customizeRenderer(LineRenderer renderer) {
		int index = renderer.getIndex();
		if (index == 0) {
			renderer.setSeriesStroke(0, ChartUtils.getPrimaryStroke());
		} else {
			renderer.setSeriesStroke(0, ChartUtils.getSecondaryStroke());
		}
		if (index < 4) {
		    renderer.setSeriesPaint(0, ChartUtils.DEFAULT_COLORS[index]);
			renderer.setSeriesFillPaint(0, ChartUtils.DEFAULT_COLORS[index]);
		}
		// Markers appear only on series shorter than 50 rows. They are filled with the series
		// colour and have a 1px white outline, which LineRenderer swaps for points without builds.
		if (renderer.isWithShape()) {
			renderer.setUseFillPaint(true);
			renderer.setSeriesShapesVisible(0, true);
			if (index == 0) {
				renderer.setSeriesShape(0, ChartUtils.getPrimaryShape());
			} else {
				renderer.setSeriesShape(0, ChartUtils.getSecondaryShape());
			}
			
			renderer.setUseOutlinePaint(true);
			renderer.setSeriesOutlineStroke(0, new BasicStroke(1f));
			renderer.setSeriesOutlinePaint(0, Color.white);			
		} else {
			renderer.setBaseShapesVisible(false);
		}
		
	    renderer.setBaseToolTipGenerator(createTooltipGenerator(index));
	}
	
	private XYToolTipGenerator createTooltipGenerator(int index) {
		return new StatsToolTipGenerator(index);
	}
	
	@SuppressWarnings("rawtypes")
	private class StatsToolTipGenerator extends StandardXYToolTipGenerator {
		
		private static final long serialVersionUID = 1L;
		
		final int index;
		
		public StatsToolTipGenerator(int index) {
			this.index = index;
		}
		
		public String generateLabelString(XYDataset dataset, int series, int item) {
			// size = number of items in the series
			int size = dataset.getItemCount(series);
			// Thins tooltips on long series, e.g. with 120 items the stride is 120/50+1 = 3, so
			// items 0, 3, 6 and so on show one, plus the last item 119.
			boolean hasTooltip = (size <= 50 || (item % (size / 50 + 1)) == 0 || item == size - 1);
			
			if (!hasTooltip) {
				return "";
			} 
		
			StringBuffer sb = new StringBuffer();
			// In past comparison each series shows its own date line below, so the shared date
			// header is skipped.
			boolean compareToPast = chartOption.getCompareOption() == CompareOption.ONE_METRIC && chartOption.isCompareToPast();
			if (!compareToPast) {
				// Every plotted item was recorded in this series' map by toDataset, so the lookup
				// is present here.
				int rowIndex = itemRowIndexMap.get(index).get(item);
				LineChartItem chartItem = chartSeries.get(index).getItem(rowIndex);
				
				switch (chartOption.getGroupOption()) {
				case BY_VERSION:
					break;
				case BY_DAY:
					sb.append("<p class='light-text'>")
						.append(chartItem.getDateRange().format("EEEEE MMMMM dd"))
						.append("</p>");
					break;
				default:
					sb.append("<p class='light-text'>")
						.append(chartItem.getDateRange().format("MMMMM dd"))
						.append("</p>");
					break;
				}
			}
									
			for (int i=0; i<chartSeries.size(); i++) {
				LineChartData data = chartSeries.get(i);
				sb.append("<div class='chart-tooltip tooltip-").append(i);
				
				if (i==0) 
					sb.append(" first");
				if (i+1 == chartSeries.size())
					sb.append(" last");
				
				sb.append("'>");

				sb.append("<p>");
				// The hovered series' row is used for every series, so all values come from the
				// same row, and a series without that row shows N/A.
				Integer rowIndex = itemRowIndexMap.get(index).get(item);
				if (rowIndex == null) {
					sb.append("N/A");
				} else {
					// Both the hovered series' own row and a row past the end of a shorter series
					// are handled here, the latter showing N/A.
					LineChartItem chartItem = rowIndex < data.size() ? data.getItem(rowIndex) : null;
					if (compareToPast && chartItem != null) {
						DateRange range = chartItem.getDateRange();
						if (range != null) {
							sb.append("<span class='light-text'>");
							sb.append(range.format("MMM dd, yyyy"));
							sb.append("</span><br/>");
						}
					}
					
					if (rowIndex >= data.size()) {
						sb.append(data.getSetting().getTitle())
							.append(": ")
							.append("<strong>N/A</strong>");
					} else {
						sb.append(formatToolTip(data, chartItem));
					}
				}				
				sb.append("</p>");
				sb.append("</div>");
			}
			
			return sb.toString();
		}
		
		/**
		 * Formats one series line as the title, the value in bold, and then build links.
		 */
		private String formatToolTip(LineChartData data, LineChartItem chartItem) {
			DataType dataType = data.getDataType();
			StringBuffer sb = new StringBuffer();
			sb.append(data.getSetting().getTitle())
				.append(": <strong>");
			// A row without valid builds shows the type's zero value in place of its stored value.
			int validBuilds = chartItem.getValidBuilds();
			if (validBuilds ==0)
				sb.append(dataType.asString(0));
			else
				sb.append(dataType.asString(chartItem.getValue()));
				
			sb.append("</strong> <br/>");
			
			// Version grouping links a single build; other groupings show a from–to range,
			// collapsed to one link when both ends are equal, plus optional success and failure
			// counts.
			if (chartOption.getGroupOption() == GroupOption.BY_VERSION) {
				sb.append("Build: ")
					.append(ReportUtils.hyperlinkBuild(chartItem.getFromBuild()));
			} else {
				BuildFragment from = chartItem.getFromBuild();
				BuildFragment to = chartItem.getToBuild();
				
				if (from != null)
					sb.append(ReportUtils.hyperlinkBuild(from));
				if (to != null && !Objects.equal(from, to))
					sb.append(" - ")
						.append(ReportUtils.hyperlinkBuild(to));
				if (showBuildInfo) {
					sb.append(" <span class='light-text'>(")	
						.append(chartItem.getSucceeded())
						.append(" successed, ")
						.append(chartItem.getFailed())
						.append(" failed")
						.append(")</span>");
				}
			}			
			return sb.toString();
		}
		
	}
	
	/**
	 * A renderer bound to one series index, so it can look up that series' rows while drawing.
	 */
	protected class LineRenderer extends XYLineAndShapeRenderer {

		private static final long serialVersionUID = 1L;

		final int index;
		
		final boolean withShape;
		
		public LineRenderer(int index) {
			this.index = index;
			// Decided by the series' row count before filtering, not by the number of plotted
			// items.
			withShape = chartSeries.get(index).size() < 50;
		}
		
		/**
		 * True only when the item maps to an existing row whose total build count is above 0.
		 */
		private boolean hasBuild(int item) {
			Map<Integer, Integer> map = itemRowIndexMap.get(index);
			Integer i = map.get(item);
			if (i == null)
				return false;

			LineChartData data = chartSeries.get(index);
			if (i >= data.size())
				return false;

			return data.getItem(i).getTotalBuilds() > 0;
		}
									
		/**
		 * For points without builds the fill and outline paints are swapped. With the white
		 * outline set in customizeRenderer, such markers draw white inside with a coloured border.
		 */
		@Override
		public Paint getItemFillPaint(int series, int item) {
			if (withShape && !hasBuild(item)) 
				return super.getItemOutlinePaint(series, item);
			else 
				return super.getItemFillPaint(series, item);
		}

		@Override
		public Paint getItemOutlinePaint(int series, int item) {
			if (withShape && !hasBuild(item)) 
				return super.getItemFillPaint(series, item);
			else 
				return super.getItemOutlinePaint(series, item);
		}

		public int getIndex() {
			return index;
		}

		public boolean isWithShape() {
			return withShape;
		}
		
	}

	public int getLower() {
		return lower;
	}

	public int getSteps() {
		return steps;
	}

	public int getMaxRows() {
		return maxRows;
	}

	public List<LineChartData> getChartSeries() {
		return chartSeries;
	}

	public Map<DataType, Range> getRangeMap() {
		return rangeMap;
	}

	/**
	 * The replacement map is read by getRangeUpper and must contain every series' data type.
	 */
	public void setRangeMap(Map<DataType, Range> rangeMap) {
		this.rangeMap = rangeMap;
	}	
	
	public Range getRange(DataType dataType) {
		return rangeMap.get(dataType);
	}
	
	@Override
	public void fromXML(Element node) {
	}

	@SuppressWarnings("unchecked")
	@Override
	public Element toXML() {
		// Writes the report set, the primary date range and each series as children. The
		// comparison range is added whenever compare-to-past is set, whatever the compare option.
		Element node = DocumentHelper.createElement("chart");
		node.addAttribute("reportset", SessionData.get().getReportSet());
		
		node.addAttribute("dateRange", chartOption.getPrimaryDateRange().format("yyyyMMdd"));
		if (chartOption.isCompareToPast()) {
			node.addAttribute("comparisonDateRange", chartOption.getComparisonDateRange().format("yyyyMMdd"));
		}
		

		for (LineChartData each: chartSeries) {
			node.add(each.toXML());
		}
		return node;
	}

}
