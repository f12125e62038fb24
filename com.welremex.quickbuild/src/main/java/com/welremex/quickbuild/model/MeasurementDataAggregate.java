/*
 * A measurement that also carries settable maximum and minimum values.
 */
package com.welremex.quickbuild.model;

public interface MeasurementDataAggregate extends MeasurementData {
	
	Double getMaxValue();
	
	void setMaxValue(Double maxValue);
	
	Double getMinValue();
	
    void setMinValue(Double minValue);
}
