/*
 * Contract for a timestamped, named metric value from a source; it is serializable and comparable,
 * and exposes an id and whether it is new.
 */
package com.welremex.quickbuild.model;

import java.io.Serializable;

public interface MeasurementData extends Serializable, Comparable<MeasurementData> {

	Long getId();
	
	boolean isNew();
	
	long getTimestamp();
	
	void setTimestamp(long timestamp);
	
	String getSource();
	
	void setSource(String source);
	
	String getMetricName();
	
    void setMetricName(String metricName);
    
	Double getValue();
	
	void setValue(Double value);
}
