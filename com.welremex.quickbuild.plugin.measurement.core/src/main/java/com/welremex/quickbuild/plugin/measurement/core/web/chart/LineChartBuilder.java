/*
 * Turns XYChartData into a JFreeChart XY plot with one dataset slot, renderer and tooltip
 * generator per series index, so styles and tooltips line up with the data. build calls getPlot,
 * which applies plot styling, then the x axis, then one y axis per data type, then datasets, then
 * renderers. Subclasses such as the area builder swap the dataset form, renderer and rendering
 * order through protected hooks. Series that share a data type share one y axis scaled to their
 * combined maximum.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.chart;

import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.welremex.quickbuild.plugin.measurement.core.web.data.TimeSeries;
import com.welremex.quickbuild.plugin.measurement.core.web.data.XYChartData;
import com.welremex.quickbuild.plugin.report.engine.datatype.BooleanType;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.datatype.DurationType;
import com.welremex.quickbuild.plugin.report.engine.datatype.PercentType;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.DataType;
import com.welremex.quickbuild.web.chart.ChartUtils;
import com.welremex.quickbuild.web.chart.ColorUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.io.Serializable;
import java.util.Map;

import org.apache.velocity.runtime.parser.node.MathUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYDataset;

@SuppressWarnings("serial")
public class LineChartBuilder implements Serializable {

	/**
	 * The builder's only state; every step of build reads series, step and ranges from it.
	 */
	protected final XYChartData chartData;
	
	public LineChartBuilder(XYChartData data) {
		this.chartData = data;
	}
	
    public JFreeChart build() {
    	Plot plot = getPlot();
    	// getPlot here always returns a plot, but an override may return null, and build then
    	// returns null instead of a chart.
    	if (plot == null) {
    		return null;
    	} else {
            // No title, default title font, and createLegend false, so JFreeChart draws no legend.
            JFreeChart chart = new JFreeChart(null, null, plot, false);
            customizeChart(chart);
            return chart;
    	}
    }
    
    protected void customizeChart(JFreeChart chart) {
        chart.setBackgroundPaint(Color.WHITE);
    }
    
    protected DatasetRenderingOrder getPlotRenderingOrder() {
    	return DatasetRenderingOrder.FORWARD;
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

        // Taken from the hook so the area subclass can reverse it.
        plot.setDatasetRenderingOrder(getPlotRenderingOrder());
        plot.setForegroundAlpha(0.8f);
        plot.setOutlineVisible(false);
        plot.setDomainZeroBaselineVisible(false);
        
        // The y axes are sized from each series' maximum value, not from the datasets, so the axes
        // can be built before the datasets are added.
        createXAxis(plot);
        createYAxes(plot);

        addPlotDataset(plot);
        createRenderers(plot);
        
        return plot;
    }
    
    protected void addPlotDataset(XYPlot plot) {
    	// Slot i always holds series i; a disabled series leaves its slot null, so renderers and
    	// axis mappings keyed by the same index still line up.
    	for (int i=0; i<chartData.getSeriesCount(); i++) {
    		TimeSeries series = chartData.getSeries(i);
    		if (series.isEnabled()) {
        		plot.setDataset(i, getDataset(series));
    		} else {
    			plot.setDataset(i, null);
    		}
    	}
    }
    
    protected XYDataset getDataset(TimeSeries series) {
    	return series.toXYSeries();
    }

    protected void createXAxis(XYPlot plot) {
        NumberAxis xaxis = new NumberAxis("");
        // Ticks are spaced by the data's step and labelled through domainValueToString, so the
        // numeric x values show the chart data's own labels.
        xaxis.setTickUnit(new DomainTickUnit(chartData.getStep()));
        xaxis.setTickMarksVisible(true);
        xaxis.setAxisLineVisible(false);
        // Setting an explicit range turns off auto-ranging, so the axis spans the data's x range
        // even when series are disabled or sparse.
        xaxis.setRange(chartData.getXAxisRange().lowerEndpoint(), chartData.getXAxisRange().upperEndpoint());
        xaxis.setTickLabelPaint(new Color(102, 102, 102));
        plot.setDomainAxis(0, xaxis);
        // Only dataset 0 is mapped explicitly; JFreeChart falls back to the primary domain axis
        // for unmapped datasets, so all series share this x axis.
        plot.mapDatasetToDomainAxis(0, 0);
    }
    
    @SuppressWarnings("serial")
	private class DomainTickUnit extends NumberTickUnit {
    	public DomainTickUnit(double size) {
			super(size);
		}

		@Override
		public String valueToString(double value) {
			return domainValueToString(value);
		}
    }
    
    /**
     * Overridable hook behind the DomainTickUnit labels; by default the chart data turns an x
     * value into its label.
     */
    protected String domainValueToString(double value) {
    	return chartData.domainLabel(value);
    }

    /**
     * Maps NaN and infinities to 0 so that Math.max below gives a finite bound; e.g. max(NaN, 5.0)
     * would otherwise be NaN.
     */
    private static Double nanSafeValue(Double d){
        if( d.isInfinite() || d.isNaN() )
            return 0D;
        return d;
    }

    protected void createYAxes(XYPlot plot) {
        // If we have more than one data type, we only show the range axis
        // for the first 2 data types, for all other, we just don't show, or 
        // the chart will be messed up. For example, if you have
        // content length ranging from 1KB to 1MB, and have status code
        // ranging from 0 to 10, they won't work together since content
        // length will completely cover the status code line.
        
    	Map<DataType, Range<Double>> dataTypeRangeMap = Maps.newHashMap();
    	// First pass merges ranges per data type. The first series of a type keeps its own range,
    	// and each later one widens it to 0 up to the larger maximum; e.g. maxima 3.0 and 8.5 give
    	// 0..8.5.
    	for (int i=0; i<chartData.getSeriesCount(); i++) {
    		TimeSeries series =chartData.getSeries(i);
    		if (series.isEnabled()) {
        		Range<Double> range = getRange(i);
        		Range<Double> existed = dataTypeRangeMap.get(series.getDataType());
        		if (existed == null) {
        			dataTypeRangeMap.put(series.getDataType(), range);
        		} else {
        			dataTypeRangeMap.put(series.getDataType(), 
        					Range.closed(0.0, Math.max(
                                    nanSafeValue(range.upperEndpoint()),
                                    nanSafeValue(existed.upperEndpoint()))));
        		}
    		}
    	}

    	// Second pass hands each new data type the next axis index in series order, and maps later
    	// series of that type to the axis already made.
    	int axisIndex = 0;
    	Map<DataType, Integer> dataTypeAxisMap = Maps.newHashMap();
    	for (int i=0; i<chartData.getSeriesCount(); i++) {
    		TimeSeries series =chartData.getSeries(i);
    		if (series.isEnabled()) {
    			Integer idx = dataTypeAxisMap.get(series.getDataType());
    			if (idx == null) {
    				NumberAxis axis = createYAxis(series.getDataType(), dataTypeRangeMap.get(series.getDataType()));
    				plot.setRangeAxis(axisIndex, axis);
    				plot.mapDatasetToRangeAxis(i, axisIndex);
    				dataTypeAxisMap.put(series.getDataType(), axisIndex);
    				// Hidden axes still scale the datasets mapped to them; only their line, ticks
    				// and labels are not drawn.
    				axis.setVisible(axisIndex<2);
    				axisIndex++;
    			} else {
    				plot.mapDatasetToRangeAxis(i, idx);
    			}
        	}
    	}
    	
    }

    private Range<Double> getRange(int index) {
    	TimeSeries series = chartData.getSeries(index);
    	// Percent series always scale to 0..1 whatever their data; other types use the series'
    	// maximum value as the upper end.
    	if (series.getDataType() instanceof PercentType) {
    		return Range.closed(0.0, 1.0);
    	} else {
    		return Range.closed(0.0, series.getMaxValue());
    	}
    }
    
    final static double PERCENT_RANGE[] = 
    	new double[] {0.1, 0.2, 0.3, 0.4, 0.5, 0.6, 0.7, 0.8, 0.9, 1};
    
    protected NumberAxis createYAxis(DataType dataType, Range<Double> range) {
    	double yMax = range.upperEndpoint();
    	// A NaN maximum is treated as 0, so it falls into the 1.0 case below.
    	double max = range.upperEndpoint().isNaN()?0:range.upperEndpoint();
    	if (dataType instanceof PercentType) {
			yMax = 1;
    	} else if (max < 1 || MathUtils.isZero(max)) {
    		yMax = 1;
    	} else {
    		// Rounds up to the next multiple of 10 strictly above max: 37.2 gives l=3 and yMax 40,
    		// while an exact 40 gives 50.
    		long l = (long)(max/10);
    		yMax = (l+1)*10;
    	}
    	
        NumberAxis axis = new NumberAxis("");
        // The axis's default margins widen 0..yMax slightly at both ends.
        axis.setRangeWithMargins(0, yMax);
        axis.setAxisLineVisible(false);
        
        // The tick unit is half of yMax, so ticks fall at 0, yMax/2 and yMax, e.g. 0, 20 and 40.
        axis.setTickUnit(createRangeTickUnit(yMax, dataType));
        axis.setTickLabelPaint(new Color(102, 102, 102));
		return axis;    	
    }
    
    protected NumberTickUnit createRangeTickUnit(double max, final DataType dataType) {
    	return new NumberTickUnit(max/2) {
    		@Override
    		public String valueToString(double value) {
    			// Boolean values are labelled with the percent formatter, as are percent values.
    			// Durations use an HH:mm:ss pattern, and every other type uses its own default
    			// format.
    			if (dataType instanceof BooleanType) {
    				return DataTypes.PERCENT.asString(value, "#%");
    			} else if (dataType instanceof PercentType) {
    				return DataTypes.PERCENT.asString(value, "#%");
    			} else if (dataType instanceof DurationType) {
    				return dataType.asString(value, "HH:mm:ss");
    			} else {
    				return dataType.asString(value);
    			}
    		}
    	};
    }
    
    protected void createRenderers(XYPlot plot) {
    	// A renderer is made for every series, enabled or not, so renderer i always pairs with
    	// dataset slot i.
    	for (int i=0; i<chartData.getSeriesCount(); i++) {
    		XYItemRenderer renderer = createRenderer(i);
    		plot.setRenderer(i, renderer);
        }
    }
    
    protected XYItemRenderer createRenderer(int index) {
		long points = chartData.getSeries(index).size();
    	// Markers are drawn only for series of 50 points or fewer: 50 points get shapes, 51 get a
    	// plain line.
    	boolean withShape = points <= 50;  
    	XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
        // Only the renderer's series 0 is styled. The color comes from the slot index, cycling
        // through the palette.
        renderer.setSeriesStroke( 0, ChartUtils.getSecondaryStroke());
        renderer.setSeriesPaint(0, ColorUtils.DEFAULT_COLORS[index % ColorUtils.DEFAULT_COLORS.length]);
        renderer.setSeriesFillPaint(0, ColorUtils.DEFAULT_COLORS[index % ColorUtils.DEFAULT_COLORS.length]);

        if (withShape) {
            renderer.setUseFillPaint(true);
            renderer.setSeriesShapesVisible(0, true);
            renderer.setSeriesShape(0, ChartUtils.getSecondaryShape());

            // Gives each marker a 1-pixel white outline.
            renderer.setUseOutlinePaint(true); 
            renderer.setSeriesOutlineStroke( 0, new BasicStroke(1.0f)); 
            renderer.setSeriesOutlinePaint( 0, Color.white); 
        } else {
        	renderer.setBaseShapesVisible(false);
        }

        renderer.setBaseToolTipGenerator(createTooltipGenerator(index));
        
        return renderer;
    }
    
    protected XYToolTipGenerator createTooltipGenerator(int index) {
    	return new CustomTooltipGenerator(index);
    }
    
    /**
     * Ignores the dataset and series arguments and asks the chart data for the tooltip of this
     * item in the builder's own series index. The tooltip text therefore comes from chartData
     * rather than from the plotted numbers.
     */
    private class CustomTooltipGenerator extends StandardXYToolTipGenerator {

		private final int index;

		CustomTooltipGenerator(int index) {
			this.index = index;
		}

		@Override
		public String generateLabelString(XYDataset dataset, int series, int item) {
			return chartData.getTooltip(index, item);
		}
    }

    protected class LineRenderer extends XYLineAndShapeRenderer {
    	private boolean withShape;
    	
		LineRenderer(boolean withShape) {
			this.withShape = withShape;
		}

		public Paint getItemFillPaint(int series, int item) {
			if (withShape) {
				return super.getItemFillPaint(series, item);
			} else {
				return super.getItemOutlinePaint(series, item);
			}
		}
		
		public Paint getItemOutlinePaint(int series, int item) {
			if (withShape) {
				return super.getItemOutlinePaint(series, item);
			} else {
				return super.getItemFillPaint(series, item);
			}
		}
    }
}
