/*
 * Describes one metric. Category, name, data type and the needScope flag are fixed when it is
 * built. Scope, display name, ordinal, description and metric type come from setters that return
 * this, so they chain after an of factory. Equality, hashing and toString all use getMetricName,
 * the dotted key made from category id, name and optional scope. compareTo instead sorts by
 * category ordinal and then the ordinal field. fromFullName resolves a key through
 * MetricMetaRegistry.instance rather than parsing it.
 */
package com.welremex.quickbuild.plugin.measurement.core.meta;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.DataType;

import java.io.Serializable;

public class MetricMeta implements Serializable, Comparable<MetricMeta> {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Category of this metric meta.
     */
    private final MetricCategory category;
    
    /**
     * Name of this metric. Name is mandatory to identify a metric.
     */
    private final String name;
    
    /**
     * Data type of this metric.
     */
    private final DataType dataType;

    /**
     * Whether or not the metric needs a scope.
     */
    private final boolean needScope;
    
    /**
     * Scope of this metric. 
     */
    private String scope;
    
    /**
     * Display name of this metric.
     */
    private String displayName;
    
    /**
     * Ordinal for comparison.
     */
    private int ordinal;

    /**
     * Description of this metric meta.
     */
    private String description;
    
    /**
     * Where this metric is available.
     */
    private MetricType metricType = MetricType.SERVER;
    
    /**
     * The shorter overloads pass a null display name and needScope false down to the full
     * constructor.
     */
    public static MetricMeta of(MetricCategory category, String name, DataType dataType) {
        return of(category, name, dataType, null);
    }
    
    public static MetricMeta of(MetricCategory category, String name, DataType dataType, String displayName) {
        return of(category, name, dataType, false, displayName);
    }
    
    public static MetricMeta of(MetricCategory category, String name, DataType dataType, boolean needScope, String displayName) {
        return new MetricMeta(category, name, dataType, needScope, displayName);
    }

    /**
     * Copies every field of other into a new instance, so later setters on the copy, including
     * setScope, leave other unchanged.
     */
    public static MetricMeta of(MetricMeta other) {
        return of(other.category, other.name, other.dataType, other.needScope, other.displayName)
                .setMetricType(other.metricType)
                .setScope(other.scope)
                .setDescription(other.description)
                .setOrdinal(other.ordinal);
    }
    
    public static MetricMeta of(MetricMeta other, String scope) {
        return of(other).setScope(scope);
    }

    public static MetricMeta fromFullName(String fullName) {
        return MetricMetaRegistry.instance.getMeta(fullName);
    }

    /**
     * Package-private; other packages create instances through the static of factories.
     */
    MetricMeta(MetricCategory category, String name, DataType dataType) {
        this(category, name, dataType, null);
    }

    MetricMeta(MetricCategory category, String name, DataType dataType, String displayName) {
        this(category, name, dataType, false, displayName);
    }
    
    MetricMeta(MetricCategory category, String name, DataType dataType, boolean needScope, String displayName) {
        this.category = category;
        this.name = name;
        this.dataType = dataType;
        this.needScope = needScope;
        this.displayName = displayName;
    }
    
    public String getScope() {
        return scope;
    }
    
    public MetricMeta setScope(String scope) {
        this.scope = scope;
        return this;
    }
    
    /**
     * Strips the metric name plus one separator character from fullName. With metric name a.b, the
     * input a.b.x gives x (substring from index 4), while a.b, a.b. or an unrelated name give
     * null. A set scope is part of the prefix that must match. A null fullName throws
     * NullPointerException.
     */
    public String getScopeValue(String fullName) {
        String metricName = getMetricName();
        if (fullName.startsWith(metricName) && fullName.length() > metricName.length()+1) {
            return fullName.substring(metricName.length()+1);
        }
        return null;
    }
    
    public String getDisplayName() {
        return displayName;
    }
    
    public MetricMeta setDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }
    
    public MetricCategory getCategory() {
        return category;
    }
    
    public String getName() {
        return name;
    }
    
    public DataType getDataType() {
        return dataType;
    }

    public boolean isNeedScope() {
        return needScope;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public MetricMeta setOrdinal(int ordinal) {
        this.ordinal = ordinal;
        return this;
    }

    /**
     * Builds the identity key: category id a, name b and scope x give a.b.x, and a null scope
     * gives a.b. Only null is tested here, so an empty scope leaves a trailing dot.
     */
    public String getMetricName() {
        return category.getId() + "." + name + (scope==null ? "" : ("." + scope));
    }

    public MetricType getMetricType() {
        return metricType;
    }
    
    public MetricMeta setMetricType(MetricType sourceType) {
    	metricType = sourceType;
    	return this;
    }
    
    public String getDescription() {
        return description;
    }
    
    public MetricMeta setDescription(String description) {
        this.description = description;
        return this;
    }
    
    /**
     * Display name, ordinal, description, data type and metric type play no part in the hash.
     * Calling setScope on a meta already held in a hash-based collection changes its hash.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(getMetricName());
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        
        if (!(other instanceof MetricMeta)) {
            return false;
        }
        
        MetricMeta rhs = (MetricMeta) other;
        return Objects.equal(this.getMetricName(), rhs.getMetricName());
    }

    /**
     * Builds the label as category name :: display name, appending :: scope only when scope is
     * neither null nor empty.
     */
    public String getFullName() {
        String str = category.getName() + " :: " + getDisplayName();
        if (!Strings.isNullOrEmpty(scope)) {
            str += " :: " + scope;
        }
        return str;
    }

    @Override
    public String toString() {
        return getMetricName();
    }

    @Override
    public int compareTo(MetricMeta o) {
        // Each subtraction only supplies a sign. Metas with the same category ordinal and the same
        // ordinal compare as 0, whatever their names.
        int r = category.ordinal() - o.category.ordinal();
        if (r != 0) {
            return r;
        }
        r = this.ordinal - o.ordinal;
        if (r != 0) {
            return r;
        }
        return ordinal - o.ordinal;
    }

}
