/*
 * Defines the steps metric category as a singleton with three long-valued metrics. Two are
 * system-wide build counts, the running and waiting totals. The third counts runnings per node.
 * getMetas returns them in ordinal order 10, 20, 30 as an immutable list.
 */
package com.welremex.quickbuild.plugin.measurement.core.meta;

import com.google.common.collect.ImmutableList;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;

import java.util.List;

public class StepMetricGroup extends MetricCategory {

	private static final long serialVersionUID = 1L;
	
	public static final String ID = "steps";

	public static final StepMetricGroup instance = new StepMetricGroup();

	public static final MetricMeta RUNNINGS_TOTAL = MetricMeta.of(StepMetricGroup.instance, "runningsTotal", 
			DataTypes.LONG, "Runnings Total").setMetricType(MetricType.SYSTEM_BUILDS).setOrdinal(10);

	public static final MetricMeta WAITINGS_TOTAL = MetricMeta.of(StepMetricGroup.instance, "waitingsTotal", 
			DataTypes.LONG, "Waitings Total").setMetricType(MetricType.SYSTEM_BUILDS).setOrdinal(20);

	/**
	 * Its metric name is "runnings", not "runningsOnNode", so lookups by name must use that
	 * string.
	 */
	public static final MetricMeta RUNNINGS_ON_NODE = MetricMeta.of(StepMetricGroup.instance, "runnings", 
			DataTypes.LONG, "Runnings on Node").setMetricType(MetricType.NODE).setOrdinal(30);

	@Override
	public String getId() {
		return ID;
	}
	
	@Override
	public String getName() {
		return "Steps";
	}

	@Override
	public List<MetricMeta> getMetas() {
		return ImmutableList.of(RUNNINGS_TOTAL, WAITINGS_TOTAL, RUNNINGS_ON_NODE);
	}
	
	@Override
	public int ordinal() {
		return 120;
	}
}
