package com.welremex.quickbuild.plugin.measurement.core.web.chart;

import org.jfree.chart.JFreeChart;

/**
 * Build Jfree chart with chart data
 */
public interface ChartBuilder {
	/**
	 * @return Null if chart is not required to display
	 */
	JFreeChart build();
}
