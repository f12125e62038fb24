/*
 * Combines several single-metric conditions into one alert rule, joined by ALL (and) or ANY (or).
 * apply runs every condition against each measurement that condition accepts and folds the results
 * into one flag per metric name. It then decides from those flags whether the whole rule fires;
 * when it does, it returns the input measurements whose names were flagged. getMetricNames,
 * toString and toHtml all read the same conditions list and type.
 */
package com.welremex.quickbuild.plugin.measurement.core.alert.condition;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.model.MeasurementData;
import com.welremex.quickbuild.plugin.alert.engine.condition.AlertCondition;
import com.welremex.quickbuild.plugin.measurement.core.meta.MetricMeta;
import com.welremex.quickbuild.plugin.measurement.core.meta.MetricMetaRegistry;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.apache.wicket.util.lang.Objects;
import org.hibernate.validator.constraints.NotEmpty;

public class CompositeCondition implements MetricCondition {

	private static final long serialVersionUID = 1L;
	
	public enum Type {ALL, ANY}

	private Type type = Type.ALL;
	
	private List<SingleMetricCondition> conditions = Lists.newArrayList();

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	public List<MeasurementData> apply(Iterable<MeasurementData> measurements) {
		// One flag per measured metric name; a name appears here only if some condition accepted a
		// measurement carrying it.
		Map<String, Boolean> statuses = Maps.newHashMap();
		for (MeasurementData each : measurements) {
			for (SingleMetricCondition cond : getConditions()) {
				if (cond.canProcess(each)) {
					// Each measurement is tested alone, so a non-empty result means this single
					// value met this condition.
					List<MeasurementData> results = cond.apply((Iterable)ImmutableList.of(each));
					boolean matched = !results.isEmpty();
					// Repeated names fold into the stored flag: for one name matching true and
					// then false, ALL leaves false and ANY leaves true.
					if (statuses.containsKey(each.getMetricName())) {
						if (type == Type.ALL)
							matched = statuses.get(each.getMetricName()) && matched;
						else
							matched = statuses.get(each.getMetricName()) || matched;
					}
					statuses.put(each.getMetricName(), matched);
				}
			}
		}
		
		Set<String> violatedNames = Sets.newHashSet();
		// Starts with every condition's metric name; each flagged name removes the name
		// MetricMeta.of(meta, null) reports for it, so under ALL anything left counts as
		// unmatched.
		Set<String> notViolated = Sets.newHashSet(getMetricNames());
		
		for (String each : statuses.keySet()) {
			boolean violated = statuses.get(each);
			MetricMeta meta = MetricMetaRegistry.instance.getMeta(each);
			if (violated) {
				violatedNames.add(each);
				notViolated.remove(MetricMeta.of(meta, null).getMetricName());
			} else if (type == Type.ALL && !meta.isNeedScope()) {
				return Collections.emptyList();
			}
		}
		
		// Nothing flagged means nothing to report, and under ALL any condition name still left
		// unmatched also blocks the alert.
		if (violatedNames.isEmpty())
			return Collections.emptyList();
		else if (type == Type.ALL && !notViolated.isEmpty())
			return Collections.emptyList();
		
		List<MeasurementData> result = Lists.newArrayList();
		// Second pass over the input, so the iterable must be readable twice; every measurement
		// with a flagged name comes back, in input order.
		for (MeasurementData each : measurements) {
			if (violatedNames.contains(each.getMetricName()))
				result.add(each);
		}
		return result;
	}

	@Override
	public Set<String> getMetricNames() {
		ImmutableSet.Builder<String> builder = ImmutableSet.builder();
		for (SingleMetricCondition each : conditions) 
			builder.addAll(each.getMetricNames());
		return builder.build();
	}

	@Editable(name="Type", order=100)
	@NotNull
	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	@Editable(name="Criteria", order=200)
	@NotEmpty
	@Size(min=1)
	public List<SingleMetricCondition> getConditions() {
		return conditions;
	}

	public void setConditions(List<SingleMetricCondition> conditions) {
		this.conditions = conditions;
	}
	
	public void addCondition(SingleMetricCondition condition) {
		this.conditions.add(condition);
	}
	
	public void removeCondition(SingleMetricCondition condition) {
		this.conditions.remove(condition);
	}

	@Override
	public int hashCode() {
		// Type and the conditions list in order decide equality, so the same conditions reordered
		// compare unequal.
		return Objects.hashCode(type, conditions);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (!(other instanceof CompositeCondition))
			return false;
		CompositeCondition rhs = (CompositeCondition) other;
		return type == rhs.type && Objects.equal(conditions, rhs.conditions);
	}
	
    @SuppressWarnings("rawtypes")
	@Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // Conditions a and b under ALL render as (a) and (b); a single condition gets no
        // parentheses and an empty list gives an empty string.
        String conn = type == Type.ALL? " and ":" or ";

        for (int i = 0; i < conditions.size(); i++) {
            AlertCondition each = conditions.get(i);
            
            if (conditions.size() > 1) 
            	sb.append("(");
            sb.append(each.toString());
            if (conditions.size() > 1) 
            	sb.append(")");

            if (i + 1 < conditions.size())
                sb.append(conn);
        }
        return sb.toString();
    }

    @SuppressWarnings("rawtypes")
    public String toHtml() {
        StringBuffer sb = new StringBuffer();
        String conn = type == Type.ALL? " and ":" or ";
        // With one condition the text is emitted bare; with more, each goes in its own list item,
        // and every item but the last ends with the connector.
        boolean multiple = conditions.size() > 1;
        
        if (multiple ) {
        	sb.append("<ul class='square'>");
        }

        for (int i = 0; i < conditions.size(); i++) {
            AlertCondition each = conditions.get(i);
            
            if (multiple) {
            	sb.append("<li>");
            }
            sb.append(each.toString());
            if (i + 1 < conditions.size())
                sb.append("<span> ").append(conn).append(" </span>");

            if (multiple) {
            	sb.append("</li>");
            }
        }
        if (multiple ) {
        	sb.append("</ul>");
        }
        
        return sb.toString();
    }
}
