/*
 * Draws metrics as stacked filled areas by reusing the line chart's plot and axis set-up and
 * overriding three hooks. Datasets are built as category-table data, the renderer stacks the
 * areas, and datasets are drawn in reverse order.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.chart;

import com.welremex.quickbuild.plugin.measurement.core.web.data.TimeSeries;
import com.welremex.quickbuild.plugin.measurement.core.web.data.XYChartData;
import com.welremex.quickbuild.web.chart.ColorUtils;

import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.renderer.xy.StackedXYAreaRenderer2;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYDataset;

public class AreaChartBuilder extends LineChartBuilder {

	public AreaChartBuilder(XYChartData data) {
		super(data);
	}
	
    /**
     * Reverse order paints higher dataset indexes first, so dataset 0 ends up drawn on top.
     */
    protected DatasetRenderingOrder getPlotRenderingOrder() {
    	return DatasetRenderingOrder.REVERSE;
    }
    
    protected XYDataset getDataset(TimeSeries series) {
    	return series.toCategoryTableXYDataset();
    }
    
	@Override
	protected XYItemRenderer createRenderer(int index) {
        StackedXYAreaRenderer2 renderer = new StackedXYAreaRenderer2();
        // The color is picked by series index modulo the palette size, so colors repeat once the
        // index passes the palette length, as in the line builder.
        renderer.setSeriesPaint(0, ColorUtils.DEFAULT_COLORS[index % ColorUtils.DEFAULT_COLORS.length]);
        renderer.setSeriesFillPaint(0, ColorUtils.DEFAULT_COLORS[index % ColorUtils.DEFAULT_COLORS.length]);
        renderer.setBaseToolTipGenerator(createTooltipGenerator(index));
        return renderer;
	}
}
