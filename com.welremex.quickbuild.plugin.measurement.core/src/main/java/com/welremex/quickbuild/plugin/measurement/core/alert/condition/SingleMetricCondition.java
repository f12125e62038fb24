/*
 * Tests measurements of one metric against a fixed threshold using a comparison operator. apply
 * keeps the measurements whose metric name starts with the configured name and whose value passes
 * the comparison. It consults the metric's registry meta data to decide whether the first accepted
 * value is enough. The same registry supplies the display text in toString and the sorted name
 * choices for the editor.
 */
package com.welremex.quickbuild.plugin.measurement.core.alert.condition;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.model.MeasurementData;
import com.welremex.quickbuild.plugin.measurement.core.meta.MetricMeta;
import com.welremex.quickbuild.plugin.measurement.core.meta.MetricMetaRegistry;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Metric condition")
public class SingleMetricCondition implements MetricCondition {

	private static final long serialVersionUID = 1L;

	private String metricName;
	
	private Operator operator = Operator.greater_than;
	
	private double threshold;
	
	@Override
	public List<MeasurementData> apply(Iterable<MeasurementData> input) {
		List<MeasurementData> result = Lists.newArrayList();
		
		// Null for an unregistered name; then every accepted measurement is checked rather than
		// only the first.
		MetricMeta meta = MetricMetaRegistry.instance.getMeta(metricName);
		
		for (MeasurementData each : input) {
			if (!canProcess(each))
				continue;
			double value = each.getValue();
			boolean applied = false;

			switch (operator) {
			case less_than:
				applied = (value < threshold);
				break;
			case less_equal:
				applied = value <= threshold;
				break;
			case equal:
				// Exact double comparison, so a value computed as 0.1 + 0.2 does not equal a
				// threshold of 0.3.
				applied = value == threshold;
				break;
			case greater_than:
				applied = value > threshold;
				break;
			// Any operator not named above is treated as greater-or-equal.
			default:
				applied = value >= threshold;
				break;
			}
			if (applied)
				result.add(each);
			
			// no scope for the metric, and only first data is enough to make conclusion
			if (meta != null && !meta.isNeedScope())
				break;
		}

		return result;
	}

	public boolean canProcess(MeasurementData data) {
		// Prefix match: a name of cpu also accepts cpu.load and cpu2.
		return data.getMetricName().startsWith(metricName);
	}
	 
	@Override
	public Set<String> getMetricNames() {
		return ImmutableSet.of(metricName);
	}

	@Editable(name="Metric Name", order=100)
	@ChoiceProvider("getAllMetrics")
	@NotEmpty
	public String getMetricName() {
		return metricName;
	}

	public void setMetricName(String metricName) {
		this.metricName = metricName;
	}

	@Editable(name="Operator", order=200)
	@NotNull
	public Operator getOperator() {
		return operator;
	}

	public void setOperator(Operator operator) {
		this.operator = operator;
	}

	@Editable(name="Threshold", order=300)
	public double getThreshold() {
		return threshold;
	}

	public void setThreshold(double threshold) {
		this.threshold = threshold;
	}

	@SuppressWarnings("unused")
	static List<String> getAllMetrics() {
		// Copied before sorting so the registry's own collection keeps its order; the result
		// follows MetricMeta's natural ordering.
		List<MetricMeta> metas = Lists.newArrayList(MetricMetaRegistry.instance.getMetas());
		List<String> names = Lists.newArrayList();
		Collections.sort(metas);
		for (MetricMeta each: metas)
			names.add(each.getMetricName());
		
		return names;
	}
	
	@Override
	public int hashCode() {
		return Objects.hashCode(metricName, operator, threshold);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (!(other instanceof SingleMetricCondition))
			return false;
		SingleMetricCondition rhs = (SingleMetricCondition) other;
		// Guava's Objects.equal boxes the threshold, so Double.equals applies: NaN equals NaN,
		// while 0.0 and -0.0 differ.
		return Objects.equal(metricName, rhs.metricName) 
				&& Objects.equal(operator, rhs.operator) 
				&& Objects.equal(threshold, rhs.threshold);
	}
	
	@Override
    public String toString() {
        MetricMeta meta = MetricMetaRegistry.instance.getMeta(metricName);
        
        // An unregistered name yields a message instead of a rule; otherwise the threshold is
        // formatted by the metric's data type.
        if (meta == null) {
        	return "Metric name " + metricName + " is invalid";
        }
        
        return meta.getFullName()
                + " " + operator.getOp() + " " 
                + meta.getDataType().asString(threshold);
    }
}
