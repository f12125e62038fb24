/*
 * Persists one reading, a possibly null Double value for a metric from a source at an
 * epoch-millisecond timestamp, in a table that is unique on timestamp, source and metric name and
 * indexed on each of them. Equality, hashing and ordering all use only that triple, with ordering
 * going by timestamp, then source, then metric name.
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

@Entity
@ScriptApi
@Table(uniqueConstraints = {@UniqueConstraint(name="PK_DATA_R03", columnNames = {"timestamp", "source", "metricName"})}, indexes = {
		@Index(name="IDX_TIMESTAMP_R03", columnList = "timestamp"), @Index(name="IDX_SOURCE_R03", columnList = "source"), 
		@Index(name="IDX_METRIC_NAME_R03", columnList = "metricName")})
public class MeasurementDataR03 extends AbstractEntity implements MeasurementData {

    private static final long serialVersionUID = 1L;
		
	public MeasurementDataR03() {
	}
	
    // Stored as epoch milliseconds, matching the Date conversion in toString.
    @Column
    private long timestamp;
    
    // Must be non-null and non-empty; compareTo calls compareTo on it directly.
    @Column(nullable=false)
    @NotEmpty
    private String source;
    
    @Column(nullable=false)
    private String metricName;
    
	@Column
	private Double value;

	@Override
	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String getSource() {
		return source;
	}

	@Override
	public void setSource(String source) {
		this.source = source;
	}

	@Override
	public String getMetricName() {
		return metricName;
	}

	@Override
	public void setMetricName(String metricName) {
		this.metricName = metricName;		
	}

	@Override
	public Double getValue() {
		return value;
	}

	@Override
	public void setValue(Double value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return 
	       "source=[" + source 
	       + "], metricName=[" + metricName  
	       + "], timestamp=[" + new Date(timestamp) 
	       + "], value=[" + (Double.isNaN(value.doubleValue()) ? "Nan" : value) 
	       + "]";
	}

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		
		// Same-class check: an instance of a different MeasurementData class yields false even
		// when the keys are equal.
		if (!(other instanceof MeasurementDataR03))
			return false;
		
		MeasurementDataR03 rhs = (MeasurementDataR03) other;
		return Objects.equal(this.source, rhs.source)
				&& Objects.equal(this.metricName, rhs.metricName) 
				&& Objects.equal(timestamp, rhs.timestamp);
	}

	@Override
	public int hashCode() {
		// Uses source, metricName and timestamp, the same fields as equals, so changing the value
		// leaves the hash unchanged.
		return Objects.hashCode(source, metricName, timestamp);
	}

	@Override
	public int compareTo(MeasurementData other) {
		int r = new Long(timestamp).compareTo(other.getTimestamp());
		if (r != 0) {
			return r;
		}
		// Reached only on equal timestamps; for example, sources "a" and "b" return a negative
		// number.
		r = source.compareTo(other.getSource());
		if (r != 0) {
			return r;
		}
		
		// Final tie-breaker; both metric names must be non-null.
		return metricName.compareTo(other.getMetricName());
	}
}
