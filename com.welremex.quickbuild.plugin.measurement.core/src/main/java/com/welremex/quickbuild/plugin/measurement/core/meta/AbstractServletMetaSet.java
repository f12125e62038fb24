/*
 * Supplies the shared metric definitions for request-handling categories that differ only by
 * servlet type. A subclass passes its ServletType to the constructor, and the id and the five
 * metas below are built from it. Each accessor builds a fresh MetricMeta tied to this category and
 * typed SERVER, with ordinals 10 to 50 fixing its place in the list.
 */
package com.welremex.quickbuild.plugin.measurement.core.meta;

import com.google.common.collect.ImmutableList;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;

import java.util.List;

public abstract class AbstractServletMetaSet extends MetricCategory {

	private static final long serialVersionUID = 1L;

	final ServletType servletType;
    
    protected AbstractServletMetaSet(ServletType type) {
        this.servletType = type;
    }
    
    @Override
    public String getId() {
        // Derived from the enum constant's name, so ServletType.DOWNLOAD gives "web.download";
        // MetricCategory equality and hashing rest on this id.
        return "web." + servletType.name().toLowerCase();
    }
    
    public MetricMeta oneMinuteRate() {
        return MetricMeta.of(this, "oneMinuteRate", DataTypes.DOUBLE, "One-minute Rate")
            .setMetricType(MetricType.SERVER)
            .setOrdinal(10);
    }
    
    public MetricMeta fiveMinuteRate() {
        return MetricMeta.of(this, "fiveMinuteRate", DataTypes.DOUBLE, "Five-minute Rate")
            .setMetricType(MetricType.SERVER)
            .setOrdinal(20);
    }
    
    public MetricMeta fifteenMinuteRate() {
        return MetricMeta.of(this, "fifteenMinuteRate", DataTypes.DOUBLE, "Fifteen-minute Rate")
            .setMetricType(MetricType.SERVER)
            .setOrdinal(30);
    }
    
    public MetricMeta requests() {
        return MetricMeta.of(this, "requests", DataTypes.LONG, "Requests")
                .setMetricType(MetricType.SERVER)
                .setOrdinal(40);
    }
    
    public MetricMeta averageDuration() {
        return MetricMeta.of(this, "averageDuration", DataTypes.DURATION, "Average Duration")
                .setMetricType(MetricType.SERVER)
                .setOrdinal(50);
    }
    
    @Override
    public List<MetricMeta> getMetas() {
        // Calls each accessor again, so every call returns new meta objects, listed in ordinal
        // order.
        return ImmutableList.of(oneMinuteRate(), fiveMinuteRate(), fifteenMinuteRate(), requests(), averageDuration());
    }

}
