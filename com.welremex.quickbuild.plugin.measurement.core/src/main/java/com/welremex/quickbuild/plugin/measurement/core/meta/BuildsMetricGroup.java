/*
 * Defines the builds category as one shared instance holding five cluster-wide build metas: two
 * counts, a success percentage and two average durations. getMetas returns the same constant
 * objects on every call, in ordinal order 10 to 50.
 */
package com.welremex.quickbuild.plugin.measurement.core.meta;

import com.google.common.collect.ImmutableList;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;

import java.util.List;

public class BuildsMetricGroup extends MetricCategory {

	private static final long serialVersionUID = 1L;

	public static final String ID = "builds";

    /**
     * Declared before the metas because static initializers run top to bottom, and each
     * MetricMeta.of call needs this value to be set already.
     */
    public static final BuildsMetricGroup instance = new BuildsMetricGroup();
    
    public static final MetricMeta TOTALS = MetricMeta.of(instance, "total", DataTypes.LONG, "Total Builds")
    						.setMetricType(MetricType.SYSTEM_BUILDS)
    						.setOrdinal(10);
    
    public static final MetricMeta FAILED = MetricMeta.of(instance, "failed", DataTypes.LONG, "Failed Builds")
    						.setMetricType(MetricType.SYSTEM_BUILDS)
    						.setOrdinal(20);
    
    public static final MetricMeta SUCCESSFUL_RATE = MetricMeta.of(instance, "successfulRate", DataTypes.PERCENT, "Successful Rate")
			.setMetricType(MetricType.SYSTEM_BUILDS)
			.setOrdinal(30);
    
    public static final MetricMeta AVERAGE_DURATION = MetricMeta.of(instance, "averageDuration", DataTypes.DURATION, "Average Duration")
						.setMetricType(MetricType.SYSTEM_BUILDS)
						.setOrdinal(40);
    
    public static final MetricMeta AVERAGE_WAITING_DURATION = MetricMeta.of(instance, "averageWaitingDuration", DataTypes.DURATION, "Average Waiting Duration")
						.setMetricType(MetricType.SYSTEM_BUILDS)
						.setOrdinal(50);
    
    @Override
    public String getId() {
        return ID;
    }

    @Override
    public String getName() {
        return "Builds";
    }

    @Override
    public List<MetricMeta> getMetas() {
        return ImmutableList.of(TOTALS, 
        						FAILED, SUCCESSFUL_RATE,        						
						        AVERAGE_DURATION, AVERAGE_WAITING_DURATION);
    }

	@Override
	public int ordinal() {
		// Places builds at 110, right after build requests at 100 in compareTo ordering; a tie on
		// ordinal would fall back to comparing ids.
		return 110;
	}
}
