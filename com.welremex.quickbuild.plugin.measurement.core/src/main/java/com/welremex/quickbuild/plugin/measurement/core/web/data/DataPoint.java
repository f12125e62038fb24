/*
 * Holds one measurement sample: a fixed timestamp in milliseconds and a changeable Double value,
 * with NaN standing for no reading; equality and hashing use both fields.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.data;

import com.welremex.quickbuild.model.MeasurementData;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class DataPoint implements Serializable {
	private static final long serialVersionUID = 1L;

	private Double value;

	private final long timestamp;

	public DataPoint(long timestamp) {
		this.timestamp = timestamp;
		// Starts as NaN, so isValid stays false until setValue supplies a finite number.
		this.value = Double.NaN;
	}

	public DataPoint(MeasurementData measurement) {
		this.value = measurement.getValue();
		this.timestamp = measurement.getTimestamp();
	}

	public DataPoint(Double value, long timestamp) {
		this.value = value;
		this.timestamp = timestamp;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public Double getValue() {
		return value;
	}
	
	public void setValue(Double value) {
		this.value = value;
	}

	public boolean isValid() {
		// Rejects NaN and both infinities: 5.0 passes, 1.0/0.0 does not.
		return !value.isInfinite() && !value.isNaN();
	}

	@Override
	public int hashCode() {
		int result = 1;
		long temp = Double.doubleToLongBits(value);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof DataPoint) {
			DataPoint other = (DataPoint) obj;
			// Double.equals compares bit patterns, so two NaN points at one timestamp are equal
			// but 0.0 and -0.0 differ, matching hashCode.
			return (this.getTimestamp() != other.getTimestamp() || !Objects.equals(this.getValue(), other.getValue())) ? false : true;
		} else {
			return false;
		}
	}
	
	@Override
	public String toString() {
		return new Date(timestamp) + ": " + (value.isNaN()?"NaN":value);
	}
}
