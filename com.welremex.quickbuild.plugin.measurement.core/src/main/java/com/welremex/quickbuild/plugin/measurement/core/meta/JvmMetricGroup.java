/*
 * Declares the virtual machine category as one shared instance with five metas: a per-node memory
 * percentage and four server-wide values for heap, garbage collection and threads. Its ordinal of
 * 10 is the lowest among the groups shown, so it sorts first.
 */
package com.welremex.quickbuild.plugin.measurement.core.meta;

import com.google.common.collect.ImmutableList;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;

import java.util.List;

public class JvmMetricGroup extends MetricCategory {

	private static final long serialVersionUID = 1L;

	public static final String ID = "jvm";
    
    /**
     * Must precede the meta constants because static fields initialize in text order and each meta
     * stores this instance.
     */
    public static final JvmMetricGroup instance = new JvmMetricGroup();
    
	/**
	 * Typed NODE while the other four are SERVER, so node-type category lookups can still select
	 * this group.
	 */
	public static final MetricMeta MEMORY_USAGE = MetricMeta.of(instance, "memoryUsage", DataTypes.PERCENT, "Memory Usage")
				.setMetricType(MetricType.NODE)
				.setOrdinal(10);
	
	public static final MetricMeta HEAP_USAGE = MetricMeta.of(instance, "heapUsage", DataTypes.PERCENT, "Heap Usage")
												.setMetricType(MetricType.SERVER)
												.setOrdinal(20);
	
	public static final MetricMeta GC_RUNS = MetricMeta.of(instance, "gcRuns", DataTypes.LONG, "GC Runs")
			.setMetricType(MetricType.SERVER)
			.setOrdinal(30);
	
	public static final MetricMeta GC_TIME = MetricMeta.of(instance, "gcTime", DataTypes.DURATION, "GC Time")
			.setMetricType(MetricType.SERVER)
			.setOrdinal(40);
	
	public static final MetricMeta THREAD_COUNT = MetricMeta.of(instance, "threadCount", DataTypes.INTEGER, "Thread Count")
			.setMetricType(MetricType.SERVER)
			.setOrdinal(40);
	 
    @Override
    public String getId() {
        return ID;
    }

    @Override
    public String getName() {
        return "Virtual Machine";
    }

    @Override
    public List<MetricMeta> getMetas() {
        return ImmutableList.of(MEMORY_USAGE, HEAP_USAGE, GC_RUNS, GC_TIME, THREAD_COUNT);
    }

	@Override
	public int ordinal() {
		return 10;
	}
}
