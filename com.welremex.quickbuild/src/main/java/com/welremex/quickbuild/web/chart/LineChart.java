/*
 * Builds a JFreeChart line chart, without title or legend, from datasets a subclass supplies.
 * getChart calls getPlot, which sets up one shared numeric domain axis and then gives each dataset
 * its own range axis and renderer. The customize and postCustomize methods are hooks for restyling
 * axes, renderers and the chart. With no datasets, an empty series and blank axes are used, so the
 * plot shows its no-data message.
 */
package com.welremex.quickbuild.web.chart;

import java.awt.BasicStroke;
import java.awt.Color;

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

public abstract class LineChart {

	/**
	 * May return null or an empty array; each dataset needs at least one series, since the
	 * renderer setup counts the items in series 0.
	 */
	protected abstract LineChartData[] getDatasets();

	protected abstract int getDomainAxisStep();

	/**
	 * Turns a domain value into its tick label; DomainTickUnit calls it for every domain tick.
	 */
	protected abstract String domainValueToString(double value);

	protected void customizeChart(JFreeChart chart) {
		chart.setBackgroundPaint(Color.white);
	}

	protected Plot getPlot() {
		XYPlot plot = new XYPlot();
		plot.setBackgroundAlpha(0.5f);
		plot.setBackgroundPaint(Color.WHITE);
		plot.setNoDataMessage("No Data Available");
		plot.setDomainGridlinesVisible(true);
		plot.setRangeGridlinesVisible(true);
		plot.setDomainGridlinePaint(Color.LIGHT_GRAY);
		plot.setRangeGridlinePaint(Color.LIGHT_GRAY);
		plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);

		LineChartData[] datasets = getDatasets();

		if (datasets == null || datasets.length == 0) {
			XYSeriesCollection dataset = new XYSeriesCollection();

			XYSeries series = new XYSeries("");
			dataset.addSeries(series);

			NumberAxis domainAxis = new NumberAxis("");
			NumberAxis rangeAxis = new NumberAxis("");
			plot.setDomainAxis(domainAxis);
			plot.setRangeAxis(rangeAxis);
			plot.setDataset(dataset);

			plot.mapDatasetToDomainAxis(0, 0);
			plot.mapDatasetToRangeAxis(0, 0);
			customizeDomainAxis(domainAxis);

			return plot;
		}

		NumberAxis domainAxis = new NumberAxis("");
		plot.setDomainAxis(domainAxis);
		customizeDomainAxis(domainAxis);

		plot.mapDatasetToDomainAxis(0, 0);

		createRangeAxis(plot, datasets);

		return plot;
	}

	/**
	 * Maps each dataset to its own range axis and renderer.
	 */
	protected void createRangeAxis(XYPlot plot, LineChartData[] datasets) {
		for (int i = 0; i < datasets.length; i++) {
			XYDataset dataset = datasets[i].getDataset();
			plot.setDataset(i, dataset);
			NumberAxis rangeAxis = new NumberAxis("");
			plot.setRangeAxis(i, rangeAxis);
			plot.mapDatasetToRangeAxis(i, i);

			customizeRangeAxis(rangeAxis, datasets[i]);

			if (i == 0) {
				plot.mapDatasetToDomainAxis(0, 0);
			}
			// Only the first two range axes are shown
			rangeAxis.setVisible(i < 2);

			XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
			plot.setRenderer(i, renderer);
			// Markers are drawn only when the first series has fewer than 35 points, so 20 points
			// get dots but 50 get plain lines.
			customizeRenderer(renderer, datasets[i], dataset.getItemCount(0) < 35);
		}

	}

	/**
	 * Declared as an inner, non-static class so its tick labels can call the enclosing chart's
	 * domainValueToString.
	 */
	private class DomainTickUnit extends NumberTickUnit {
		private static final long serialVersionUID = 1L;

		public DomainTickUnit(double size) {
			super(size);
		}

		public String valueToString(double value) {
			return domainValueToString(value);
		}
	}

	protected void customizeDomainAxis(NumberAxis domainAxis) {

		// Ticks are spaced getDomainAxisStep units apart, e.g. a step of 7 puts ticks every 7
		// values, and the axis range is not stretched down to zero.
		domainAxis.setAutoRangeIncludesZero(false);

		int step = getDomainAxisStep();
		domainAxis.setTickUnit(new DomainTickUnit(step));
		postCustomizeDomainAxis(domainAxis);
	}

	protected void postCustomizeDomainAxis(NumberAxis axis) {
	}

	/**
	 * Styles only series 0 and 1 with the data's color and stroke. With shapes, series 0 gets the
	 * data's marker outlined in white, and series 1 stays a bare line.
	 */
	protected void customizeRenderer(XYLineAndShapeRenderer renderer, LineChartData data, boolean withShape) {
		renderer.setSeriesStroke(0, data.getStroke());
		renderer.setSeriesStroke(1, data.getStroke());
		renderer.setSeriesPaint(0, data.getColor());
		renderer.setSeriesPaint(1, data.getColor());
		renderer.setSeriesFillPaint(0, data.getColor());
		renderer.setSeriesFillPaint(1, data.getColor());
		if (withShape) {
			renderer.setUseFillPaint(true);
			renderer.setSeriesShapesVisible(0, true);
			renderer.setSeriesShapesVisible(1, false);
			renderer.setSeriesShape(0, data.getShape());
			renderer.setUseOutlinePaint(true);
			renderer.setSeriesOutlineStroke(0, new BasicStroke(1.0f));
			renderer.setSeriesOutlinePaint(0, Color.white);
			renderer.setSeriesOutlinePaint(1, Color.white);
		} else {
			renderer.setBaseShapesVisible(false);
		}

		XYToolTipGenerator tooltipGenerator = data.getTooltipGenerator();

		if (tooltipGenerator == null) {
			renderer.setBaseToolTipGenerator(new StandardXYToolTipGenerator());
		} else {
			renderer.setBaseToolTipGenerator(tooltipGenerator);
		}
	}

	protected void customizeRangeAxis(NumberAxis rangeAxis, LineChartData data) {
		// Pads the auto range by 10% of its upper bound at both ends, so an upper bound of 50
		// becomes -5 to 55. The tick unit comes from the data, which neither LineChartData
		// constructor sets.
		Range range = rangeAxis.getRange();
		double max = range.getUpperBound();
		rangeAxis.setUpperBound(max * 1.1);
		rangeAxis.setLowerBound(0.0 - max * 0.1);

		rangeAxis.setTickUnit(data.getNumberTickUnit());
		postCustomizeRangeAxis(rangeAxis);
	}

	protected void postCustomizeRangeAxis(NumberAxis rangeAxis) {
	}

	public JFreeChart getChart() {
		Plot plot = getPlot();
		// Null only when a subclass overrides getPlot to return null.
		if (plot == null)
			return null;

		JFreeChart chart = new JFreeChart(null, null, plot, false);
		customizeChart(chart);
		return chart;
	}

}
