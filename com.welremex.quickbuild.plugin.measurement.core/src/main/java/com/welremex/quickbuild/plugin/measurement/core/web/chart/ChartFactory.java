/*
 * Picks the builder for a chart type and returns whatever its build produces, which may be null.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.chart;

import com.welremex.quickbuild.plugin.measurement.core.web.MetricsChartSetting;
import com.welremex.quickbuild.plugin.measurement.core.web.data.XYChartData;

import org.jfree.chart.JFreeChart;

public class ChartFactory {
	
	public static JFreeChart buildChart(XYChartData data, MetricsChartSetting.ChartType chartType) {
    	switch (chartType) {
    	case LINE:
    		return new LineChartBuilder(data).build();
    	case AREA:
    		return new AreaChartBuilder(data).build();
    	default:
    		// TABLE, BAR and HBAR are rejected here; a null chartType throws NullPointerException
    		// at the switch instead.
    		throw new UnsupportedOperationException("Unsupport chart type " + chartType);
    	}
	}
}
