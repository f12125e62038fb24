/*
 * Declares the physical memory category as one shared instance with a single server-wide usage
 * percentage, sorted third at ordinal 30.
 */
package com.welremex.quickbuild.plugin.measurement.core.meta;

import com.google.common.collect.ImmutableList;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;

import java.util.List;

public class MemoryMetricGroup extends MetricCategory {

	private static final long serialVersionUID = 1L;

	public static final String ID = "memory";
    
    /**
     * Set before USAGE is built, since static initializers run in text order and the meta needs
     * its category.
     */
    public static final MemoryMetricGroup instance = new MemoryMetricGroup();

    public static final MetricMeta USAGE = MetricMeta.of(instance, "usage", DataTypes.PERCENT, "Memory Usage")
							.setMetricType(MetricType.SERVER)
							.setOrdinal(10);

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public String getName() {
        return "Physical Memory";
    }

    @Override
    public List<MetricMeta> getMetas() {
        return ImmutableList.of(USAGE);
    }

	@Override
	public int ordinal() {
		return 30;
	}
}
