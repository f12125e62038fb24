/*
 * Declares the data a time-series XY chart reads: series by index or key, value ranges per series,
 * X-axis and time ranges, a step, domain labels and per-item tooltips.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.data;

import com.google.common.collect.Range;

import java.io.Serializable;

@SuppressWarnings("serial")
public interface XYChartData extends Serializable {
	
	TimeSeries[] getAllSeries();
	
	int getSeriesCount();
	
	TimeSeries getSeries(int index);

	TimeSeries getSeries(TimeSeries.Key key);
	
	Range<Double> getSeriesRange(int seriesIndex);
	
	Range<Double> getXAxisRange();

	Range<Long> getTimeRange();
	
	Double getStep();
	
	String domainLabel(double value);
	
	String getTooltip(int seriesIndex, int itemIndex);
	
}
