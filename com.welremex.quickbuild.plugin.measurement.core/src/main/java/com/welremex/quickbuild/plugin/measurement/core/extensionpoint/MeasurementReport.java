package com.welremex.quickbuild.plugin.measurement.core.extensionpoint;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.model.MeasurementData;

import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.hibernate.criterion.MatchMode;

/**
 * Read-only queries over a list of measurements. Begin and end times come from the first and last
 * entries, so the list is expected in time order.
 */
public class MeasurementReport implements Serializable, Iterable<MeasurementData> {

	private static final long serialVersionUID = 1L;

	final List<MeasurementData> measurements;

	public MeasurementReport(List<MeasurementData> measurements) {
		// The list is kept as given, not copied; changes to it show up in this report.
		this.measurements = measurements;
	}
	
	/**
	 * Get last value of specified metric
	 * 
	 * @param metricName
	 * 			metric name to get value for
	 * 
	 * @return
	 * 			last metric value if found, or <tt>0.0</tt> when the metric 
	 * 			to search does not exist
	 */
	public Double getLastValue(String metricName) {
		MeasurementData data = getLast(metricName);
		// 0.0 is returned when the metric is absent, so a missing metric looks the same as a real
		// zero.
		return data==null? 0.0: data.getValue().doubleValue();
	}
	
	/**
	 * Get last measurement data for specified metric.
	 * 
	 * @param metricName
	 * 			metric name to get measurement data for
	 * 
	 * @return
	 * 			Last measurement data for the metric specified if metric 
	 * 			could be found, or <tt>null</tt> if the metric does not exist
	 */
	public MeasurementData getLast(String metricName) {
		// With a null or empty name, the last entry of the whole report is returned. This throws
		// NoSuchElementException on an empty report, while a named lookup returns null.
		if (Strings.isNullOrEmpty(metricName)) {
			return Iterables.getLast(measurements);
		} else {
			List<MeasurementData> list = findMeasurements(metricName);
			return Iterables.getLast(list, null);
		}
	}
	
	/**
	 * Get all measurement data for specified metric with an exact match matching. 
	 * 
	 * @param metricName
	 * 			metric name to get measurement data for
	 * 
	 * @return
	 * 			Measurement data for the metric specified, in the order they 
	 * 			appear in this report
	 */
	public List<MeasurementData> findMeasurements(String metricName) {
		return findMeasurements(metricName, MatchMode.EXACT);
	}
	
	/**
	 * Get all measurement data for specified metric
	 * 
	 * @param metricName
	 * 			metric name to get measurement data for
	 * @param mode
	 * 			match mode
	 * 
	 * @return
	 * 			Measurement data for the metric specified, in the order they 
	 * 			appear in this report
	 */
	public List<MeasurementData> findMeasurements(String metricName, MatchMode mode) {
		List<MeasurementData> list = Lists.newArrayList();
		// A null mode matches nothing; each of the four modes compares the entry's metric name
		// with the given name.
		for (MeasurementData each: this.measurements) {
			boolean found = false;
			if (mode == MatchMode.ANYWHERE) {
				found = each.getMetricName().contains(metricName);
			} else if (mode == MatchMode.EXACT) {
				found = each.getMetricName().equals(metricName);
			} else if (mode == MatchMode.START) {
				found = each.getMetricName().startsWith(metricName);
			} else if (mode == MatchMode.END) {
				found = each.getMetricName().endsWith(metricName);
			} 
			if (found) { 
				list.add(each);
			}
		}
		return list;
	}

	/**
	 * Get begin time of this measurement.
	 * 
	 * @return
	 * 			begin time of this measurement or <tt>0</tt> if no measurement data
	 */
	public long getBeginTime() {
		MeasurementData data = Iterables.getFirst(measurements, null);
		return data==null? 0: data.getTimestamp();
	}
	
	/**
	 * Get end time of this measurement.
	 * 
	 * @return
	 * 			End time of this measurement or <tt>0</tt> if no measurement data
	 */
	public long getEndTime() {
		MeasurementData data = Iterables.getLast(measurements, null);
		return data==null? 0: data.getTimestamp();
	}
	
	/**
	 * Get all measurement data. 
	 * @return
	 * 			All measurement data stored in this report. 
	 */
	public List<MeasurementData> getMeasurements() {
		return measurements;
	}
	
	@Override
	public Iterator<MeasurementData> iterator() {
		return measurements.iterator();
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// On an empty report both times print as epoch 0.
		sb.append("beginTime: [").append(new Date(getBeginTime())).append("], ");
		sb.append("endTime: [").append(new Date(getEndTime())).append("]");
		
		if (measurements.isEmpty())
			sb.append("\nNo measurements");
		
		for (MeasurementData each: measurements)
			sb.append("\n").append(each);
		return sb.toString();
	}

}
