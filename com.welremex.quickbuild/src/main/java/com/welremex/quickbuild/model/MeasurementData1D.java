/*
 * Persists one aggregated measurement: a timestamp, a source and a metric name that together
 * identify the row, plus a value with its minimum and maximum. equals and hashCode use exactly
 * those three key fields, as the table's unique constraint does, so an unsaved instance and a
 * loaded row with the same key are equal whatever their ids. compareTo sorts by timestamp, then
 * source, then metric name.
 */
package com.welremex.quickbuild.model;

import com.google.common.base.Objects;
import com.welremex.quickbuild.annotation.ScriptApi;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * Each key column also gets its own index, so queries on timestamp, source or metric name alone
 * can use one.
 */
@Entity
@ScriptApi
@Table(uniqueConstraints = {@UniqueConstraint(name="PK_DATA_1D", columnNames = {"timestamp", "source", "metricName"})}, indexes = {
		@Index(name="IDX_TIMESTAMP_1D", columnList = "timestamp"), @Index(name="IDX_SOURCE_1D", columnList = "source"), 
		@Index(name="IDX_METRIC_NAME_1D", columnList = "metricName")})
public class MeasurementData1D extends AbstractEntity implements MeasurementDataAggregate {

    private static final long serialVersionUID = 1L;
		
	// The public no-argument constructor lets the persistence provider create instances when it
	// loads rows.
	public MeasurementData1D() {
	}
	
    // A primitive long, so a new instance has timestamp 0 until set and getTimestamp never returns
    // null.
    @Column
    private long timestamp;
    
    // NotEmpty also rejects an empty source during validation, while metricName is only required
    // to be non-null.
    @Column(nullable=false)
    @NotEmpty
    private String source;
    
    @Column(nullable=false)
    private String metricName;
    
	@Column
	private Double value;
	
	@Column
	private Double maxValue;
	
	@Column
	private Double minValue;
	
	/* (non-Javadoc)
	 * @see com.welremex.quickbuild.model.MeasurementData#getTimestamp()
	 */
	@Override
	public long getTimestamp() {
		return timestamp;
	}
	
	/* (non-Javadoc)
	 * @see com.welremex.quickbuild.model.MeasurementData#setTimestamp(long)
	 */
	@Override
    public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/* (non-Javadoc)
	 * @see com.welremex.quickbuild.model.MeasurementData#getSource()
	 */
	@Override
	public String getSource() {
		return source;
	}

	/* (non-Javadoc)
	 * @see com.welremex.quickbuild.model.MeasurementData#setSource(java.lang.String)
	 */
	@Override
    public void setSource(String source) {
		this.source = source;
	}

	/* (non-Javadoc)
	 * @see com.welremex.quickbuild.model.MeasurementData#getMetricName()
	 */
	@Override
	public String getMetricName() {
		return metricName;
	}
	
	/* (non-Javadoc)
	 * @see com.welremex.quickbuild.model.MeasurementData#getValue()
	 */
	@Override
	public Double getValue() {
		return value;
	}

	/* (non-Javadoc)
	 * @see com.welremex.quickbuild.model.MeasurementData#setValue(java.lang.Double)
	 */
	@Override
    public void setValue(Double value) {
		this.value = value;
	}

	@Override
	public Double getMaxValue() {
		return maxValue;
	}

	@Override
	public void setMaxValue(Double maxValue) {
		this.maxValue = maxValue;
	}

	@Override
	public Double getMinValue() {
		return minValue;
	}

	@Override
	public void setMinValue(Double minValue) {
		this.minValue = minValue;
	}

	// value must be non-null here because it is unboxed to test for NaN, which prints as "Nan";
	// minValue and maxValue print as they are, null included, and the timestamp prints as a Date
	// built from its milliseconds.
	@Override
	public String toString() {
		return 
	       "source=[" + source 
	       + "], metricName=[" + metricName  
	       + "], timestamp=[" + new Date(timestamp) 
	       + "], value=[" + (Double.isNaN(value.doubleValue()) ? "Nan" : value) 
	       + "], minValue=[" + minValue 
	       + "], maxValue=[" + maxValue 
	       + "]";
	}

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		
		if (!(other instanceof MeasurementData1D))
			return false;
		
		MeasurementData1D rhs = (MeasurementData1D) other;
		// Objects.equal treats two nulls as equal and boxes the timestamp; the id takes no part.
		return Objects.equal(this.source, rhs.source)
				&& Objects.equal(this.metricName, rhs.metricName) 
				&& Objects.equal(timestamp, rhs.timestamp);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(source, metricName, timestamp);
	}

	// Example: timestamps 1000 and 2000 give a negative result whatever the sources; equal
	// timestamps fall through to source, then metric name. Any MeasurementData is accepted, so a
	// row of another class with the same key compares as 0 while equals returns false.
	@Override
	public int compareTo(MeasurementData other) {
		int r = new Long(timestamp).compareTo(other.getTimestamp());
		if (r != 0) {
			return r;
		}
		r = source.compareTo(other.getSource());
		if (r != 0) {
			return r;
		}
		
		return metricName.compareTo(other.getMetricName());
	}
	
	@Override
	public void setMetricName(String metricName) {
	    this.metricName = metricName;
	}
}
