/*
 * Defines the resources metric category as a singleton holding three system-resource metrics: a
 * percent value with ordinal 10 and two long values with ordinals 30 and 40. Each is built with an
 * extra true argument to MetricMeta.of. getMetas returns them in that order as a new immutable
 * list on each call.
 */
package com.welremex.quickbuild.plugin.measurement.core.meta;

import com.google.common.collect.ImmutableList;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;

import java.util.List;

public class ResourceMetricGroup extends MetricCategory {

	private static final long serialVersionUID = 1L;
	
	public static final String ID = "resources";

	/**
	 * Declared before the metric constants so each MetricMeta.of call gets this already-built
	 * instance rather than null.
	 */
	public static final ResourceMetricGroup instance = new ResourceMetricGroup();

	public static final MetricMeta PERCENTAGE_BY_NAME = MetricMeta.of(ResourceMetricGroup.instance, "percentage", 
			DataTypes.PERCENT, true, "Used%")
			.setMetricType(MetricType.SYSTEM_RESOURCES).setOrdinal(10);

	public static final MetricMeta FREES_BY_NAME = MetricMeta.of(ResourceMetricGroup.instance, "frees", 
			DataTypes.LONG, true, "Frees")
			.setMetricType(MetricType.SYSTEM_RESOURCES).setOrdinal(30);

	public static final MetricMeta USED_BY_NAME = MetricMeta.of(ResourceMetricGroup.instance, "used", 
			DataTypes.LONG, true, "Used")
			.setMetricType(MetricType.SYSTEM_RESOURCES).setOrdinal(40);

	@Override
	public String getId() {
		return ID;
	}
	
	@Override
	public String getName() {
		return "Resource";
	}

	@Override
	public List<MetricMeta> getMetas() {
		return ImmutableList.of(PERCENTAGE_BY_NAME, FREES_BY_NAME, USED_BY_NAME);
	}
	
	@Override
	public int ordinal() {
		return 80;
	}
}
