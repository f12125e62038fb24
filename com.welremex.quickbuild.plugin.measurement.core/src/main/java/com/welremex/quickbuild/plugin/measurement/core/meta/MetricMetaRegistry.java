package com.welremex.quickbuild.plugin.measurement.core.meta;

import com.google.common.base.Predicate;
import com.google.inject.ImplementedBy;
import com.welremex.quickbuild.Quickbuild;

import java.util.Set;

import javax.annotation.Nullable;

@ImplementedBy(DefaultMetricMetaRegistry.class)
public interface MetricMetaRegistry {
	
	public static final MetricMetaRegistry instance = Quickbuild.getInstance(MetricMetaRegistry.class);
	
    /*
     * Make sure all the metric meta registered before using it
     */
    public void init();
    
	public void addCategory(MetricCategory category);
	
    public Set<MetricCategory> getCategories();

    public Set<MetricMeta> getMetas();

    @Nullable
    public MetricCategory getCategory(String categoryId);

    /*
     * @param name Name of metric to return category for, with format: <categoryId>.name
     */
    @Nullable
    public MetricCategory getCategoryOfMetric(String name);

    /**
     * May return null.
     */
    @Nullable
    public MetricMeta getMeta(String name, Predicate<MetricMeta> findClause);

    @Nullable
    public MetricMeta getMeta(String name);

	public Set<MetricCategory> getCategoriesOfType(MetricType metricType);
	
}
