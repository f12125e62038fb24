/*
 * Base type for metric categories, whose subclasses supply an id, a name, metas and an ordinal.
 * Identity and hashing derive from the id, and sort order from the ordinal and then the id.
 */
package com.welremex.quickbuild.plugin.measurement.core.meta;

import com.google.common.base.Objects;
import com.welremex.quickbuild.plugin.measurement.core.extensionpoint.NamedObject;

import java.io.Serializable;
import java.util.List;

public abstract class MetricCategory implements NamedObject, Serializable, Comparable<MetricCategory> {

	private static final long serialVersionUID = 1L;

	public abstract List<MetricMeta> getMetas();

	public abstract int ordinal();
	
	public boolean contains(String metricName) {
		// A plain prefix test on the id, so with id "cpu" any name starting with those letters
		// passes; no separator is checked.
		return metricName.startsWith(getId());
	}
	
	public boolean contains(MetricMeta meta) {
		return Objects.equal(meta.getCategory(), this);
	}
	
    @Override
    public String toString() {
    	return getName();
    }
    
    @Override
    public int hashCode() {
		return Objects.hashCode(getId()); 
    }
    
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (! (other instanceof MetricCategory)) {
            return false;
        }
        MetricCategory rhs = (MetricCategory) other;
        // Two categories are equal whenever their ids match, whatever their class or instance.
        return Objects.equal(this.getId(), rhs.getId());
    }

	@Override
	public int compareTo(MetricCategory other) {
		int r = ordinal() - other.ordinal();
		if (r != 0)
			return r;
		return getId().compareTo(other.getId());
	}
}
