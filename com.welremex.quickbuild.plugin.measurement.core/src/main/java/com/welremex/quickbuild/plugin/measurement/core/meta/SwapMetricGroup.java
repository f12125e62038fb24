/*
 * Defines the swap metric category as a singleton that exposes one server-level percent metric,
 * USAGE, through getMetas.
 */
package com.welremex.quickbuild.plugin.measurement.core.meta;

import com.google.common.collect.ImmutableList;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;

import java.util.List;

public class SwapMetricGroup extends MetricCategory {

	private static final long serialVersionUID = 1L;

	public static final String ID = "swap";
	
	/**
	 * Built before USAGE because static fields run in text order and MetricMeta.of needs a
	 * category that is not null.
	 */
	public static final SwapMetricGroup instance = new SwapMetricGroup();
	
	public static final MetricMeta USAGE = MetricMeta.of(SwapMetricGroup.instance, "usage", DataTypes.PERCENT, 
			"Usage").setMetricType(MetricType.SERVER).setOrdinal(10);
	
	@Override
	public String getId() {
		return ID;
	}

	@Override
	public String getName() {
		return "Swap";
	}
	
	@Override
	public List<MetricMeta> getMetas() {
		return ImmutableList.of(USAGE);
	}
	
	@Override
	public int ordinal() {
		return 50;
	}
}
