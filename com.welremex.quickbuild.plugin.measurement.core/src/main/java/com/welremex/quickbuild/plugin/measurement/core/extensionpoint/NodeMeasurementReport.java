/*
 * Holds one node's measurements for a time span, identified by its source string, and reads the
 * latest CPU, JVM memory, build-request and step figures from them through the inherited
 * getLastValue lookup. Alerts are attached separately through the setter and play no part in
 * identity. Reports are equal, hashed and ordered by source, then begin time, then end time.
 */
package com.welremex.quickbuild.plugin.measurement.core.extensionpoint;

import com.google.common.base.Objects;
import com.welremex.quickbuild.model.Alert;
import com.welremex.quickbuild.model.MeasurementData;
import com.welremex.quickbuild.plugin.measurement.core.meta.BuildRequestMetricGroup;
import com.welremex.quickbuild.plugin.measurement.core.meta.CpuMetricGroup;
import com.welremex.quickbuild.plugin.measurement.core.meta.JvmMetricGroup;
import com.welremex.quickbuild.plugin.measurement.core.meta.StepMetricGroup;

import java.util.List;

public class NodeMeasurementReport extends MeasurementReport implements Comparable<NodeMeasurementReport>{
	
	private static final long serialVersionUID = 1L;

	private final String source;
	
	private List<Alert> alerts;

	public NodeMeasurementReport(String source, List<MeasurementData> measurements) {
		super(measurements);
		this.source = source;
	}

	public String getSource() {
		return source;
	}
	
	public Double getCpuUsage(){
		return getLastValue(CpuMetricGroup.TOTAL_USAGE.getMetricName());
	}

	public Double getJvmMemoryUsage(){
		return getLastValue(JvmMetricGroup.MEMORY_USAGE.getMetricName());
	}
	
	/**
	 * A NaN last value is mapped to 0 here before the conversion to Long.
	 */
	public Long getBuildRequestProcessings(){
		Double d =  getLastValue(BuildRequestMetricGroup.PROCESSINGS_ON_NODE.getMetricName());
		if (d.isNaN()){
			return (long)0;
		}else{
			return d.longValue();
		}
	}
	
	/**
	 * Unlike getBuildRequestProcessings there is no NaN check, but Java's longValue turns NaN into
	 * 0, so the result is the same.
	 */
	public Long getStepRunnings(){
		return getLastValue(StepMetricGroup.RUNNINGS_ON_NODE.getMetricName()).longValue();
	}
	
	public List<Alert> getAlerts() {
		return alerts;
	}

	public void setAlerts(List<Alert> alerts) {
		this.alerts = alerts;
	}
	/**
	 * Equality ignores measurements and alerts, so two reports for the same node and span are
	 * equal even with different data; hashCode uses the same three fields to stay consistent.
	 */
	@Override
	public boolean equals(Object other){
		if (this == other)
			return true;
		if (!(other instanceof NodeMeasurementReport)) 
			return false;
			
		NodeMeasurementReport rhs = (NodeMeasurementReport) other;
		return Objects.equal(source, rhs.source)
				&& Objects.equal(getBeginTime(), rhs.getBeginTime())
				&& Objects.equal(getEndTime(), rhs.getEndTime());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(source, getBeginTime(), getEndTime());
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Node: [").append(source).append("], ");
		sb.append(super.toString());
		return sb.toString();
	}

    /**
     * Orders by source string, then begin and end times, the same fields equals compares, so for
     * non-null sources sorted collections agree with equals.
     */
    @Override
    public int compareTo(NodeMeasurementReport o) {
        int r = source.compareTo(o.source);
        if (r != 0)
            return r;

        r = new Long(getBeginTime()).compareTo(o.getBeginTime());
        if (r != 0)
            return r;

        return new Long(getEndTime()).compareTo(o.getEndTime());
    }

	
}
