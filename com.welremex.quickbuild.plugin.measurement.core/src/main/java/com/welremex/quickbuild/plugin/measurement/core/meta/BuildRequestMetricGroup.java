/*
 * Defines the build-request category as one shared instance with five fixed metas, four
 * cluster-wide build counters and one per-node count, which getMetas hands out in a fixed order
 * for registration.
 */
package com.welremex.quickbuild.plugin.measurement.core.meta;

import com.google.common.collect.ImmutableList;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;

import java.util.List;

public class BuildRequestMetricGroup extends MetricCategory {

	private static final long serialVersionUID = 1L;

	public static final String ID = "buildrequests";

    /**
     * Must stay above the meta constants: static fields initialize in text order, so a meta
     * declared earlier would get a null category.
     */
    public static final BuildRequestMetricGroup instance = new BuildRequestMetricGroup();
    
    public static final MetricMeta PROCESSINGS_TOTAL = MetricMeta.of(instance, "processingsTotal", DataTypes.LONG, "Processings Total")
    						.setMetricType(MetricType.SYSTEM_BUILDS)
    						.setOrdinal(10);
    
    public static final MetricMeta WAITINGS_TOTAL = MetricMeta.of(instance, "waitingsTotal", DataTypes.LONG, "Waitings Total")
    						.setMetricType(MetricType.SYSTEM_BUILDS)
    						.setOrdinal(20);
    
    public static final MetricMeta PROCESSED_TOTAL = MetricMeta.of(instance, "processedTotal", DataTypes.LONG, "Processed Total")
    						.setMetricType(MetricType.SYSTEM_BUILDS)
    						.setOrdinal(30);
    
    public static final MetricMeta SUBMITTED_REQUESTS = MetricMeta.of(instance, "submittedTotal", DataTypes.LONG, "Submitted Total")
    						.setMetricType(MetricType.SYSTEM_BUILDS)
    						.setOrdinal(35);
    
    /**
     * The only meta here typed NODE, so a type whose includes accepts NODE can select this
     * category in the registry even if it rejects SYSTEM_BUILDS.
     */
    public static final MetricMeta PROCESSINGS_ON_NODE = MetricMeta.of(instance, "processings", DataTypes.LONG, "Processings on Node")
    						.setMetricType(MetricType.NODE)
    						.setOrdinal(40);
 
    @Override
    public String getId() {
        return ID;
    }

    @Override
    public String getName() {
        return "Build Requests";
    }

    @Override
    public List<MetricMeta> getMetas() {
        return ImmutableList.of(PROCESSINGS_TOTAL, 
        						WAITINGS_TOTAL,
        						PROCESSED_TOTAL,
        						SUBMITTED_REQUESTS,
        						PROCESSINGS_ON_NODE);
    }

	@Override
	public int ordinal() {
		// Sorts this category after lower ordinals, such as the virtual machine group at 10, and
		// before builds at 110.
		return 100;
	}
}
