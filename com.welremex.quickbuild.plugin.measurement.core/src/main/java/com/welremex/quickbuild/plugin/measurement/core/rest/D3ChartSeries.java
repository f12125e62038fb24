package com.welremex.quickbuild.plugin.measurement.core.rest;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.measurement.core.web.data.TimeSeries;

import java.io.Serializable;
import java.util.List;

/**
 * One series of a metric for a D3 chart: the node and metric it belongs to, and one value per
 * interval from the begin time on (NaN where no reading fell into the interval).
 */
public class D3ChartSeries implements Serializable {

	private static final long serialVersionUID = 1L;

	private final TimeSeries.Key key;
	
	private long beginTime;
	
	private long endTime;
	
	private long interval;
	
	private String scope;
	
	private final List<Double> values = Lists.newArrayList();

	public D3ChartSeries(TimeSeries.Key key) {
		this.key = key;
	}

	public TimeSeries.Key getKey() {
		return key;
	}

	public String getSource() {
		return key.getSource();
	}

	public String getName() {
		return key.getName();
	}

	public long getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(long beginTime) {
		this.beginTime = beginTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getInterval() {
		return interval;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public List<Double> getValues() {
		return values;
	}

}
