package com.welremex.quickbuild.plugin.measurement.core.alert.condition;

import com.welremex.quickbuild.model.MeasurementData;
import com.welremex.quickbuild.plugin.alert.engine.condition.AlertCondition;

import java.util.List;
import java.util.Set;

/**
 * Interface to process <tt>MeasurementData</tt>.
 * 
 */
public interface MetricCondition extends AlertCondition<List<MeasurementData>, Iterable<MeasurementData>> {

	/**
	 * Get metric names used by this {@code MetricCondition}.
	 * 
	 * @return set of metric names, read only.
	 */
	Set<String> getMetricNames();

}
