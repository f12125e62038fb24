/*
 * Declares the CPU category as one shared instance with a single per-node percentage meta, sorted
 * second at ordinal 20 after the virtual machine group.
 */
package com.welremex.quickbuild.plugin.measurement.core.meta;

import com.google.common.collect.ImmutableList;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;

import java.util.List;

public class CpuMetricGroup extends MetricCategory {

	private static final long serialVersionUID = 1L;

	public static final String ID = "cpu";
    
    /**
     * Must precede TOTAL_USAGE so the meta is built with a non-null category during static
     * initialization.
     */
    public static final CpuMetricGroup instance = new CpuMetricGroup();

    public static final MetricMeta TOTAL_USAGE = MetricMeta.of(instance, "totalUsage", DataTypes.PERCENT, "Total Usage")
    								.setMetricType(MetricType.NODE)
    								.setOrdinal(50);

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public String getName() {
        return "CPU";
    }

    @Override
    public List<MetricMeta> getMetas() {
        return ImmutableList.of(TOTAL_USAGE);
    }

	@Override
	public int ordinal() {
		return 20;
	}

}
