/*
 * Holds the known categories and metas in two concurrent maps, which init fills from every
 * MetricGroupEnum constant. A name resolves by exact key first, then by a predicate over all
 * metas. It comes back bound to a scope when the name carries one, and the category lookups build
 * on this.
 */
package com.welremex.quickbuild.plugin.measurement.core.meta;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Singleton;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

@Singleton
public class DefaultMetricMetaRegistry implements MetricMetaRegistry {

	private Map<String, MetricCategory> groups = Maps.newConcurrentMap();
	
	private Map<String, MetricMeta> metas = Maps.newConcurrentMap();
	
	@Override
	public void addCategory(MetricCategory group) {
		// Adding a category with an existing id replaces it, yet the old category's metas stay in
		// the metas map; a meta name seen before is overwritten by the later meta.
		groups.put(group.getId(), group);
		for (MetricMeta each : group.getMetas()) {
			metas.put(each.getMetricName(), each);
		}
	}

	@Nullable
	@Override
	public MetricMeta getMeta(final String metricName) {
		return getMeta(metricName, new Predicate<MetricMeta>() {
			
			@Override
			public boolean apply(@Nullable MetricMeta input) {
				// Prefix match on the name; when several metas match, the first in the set's
				// iteration order wins.
				return metricName.startsWith(input.getMetricName());
			}
		});
	}
	
	@Override
	@Nullable
	public MetricMeta getMeta(String metricName, Predicate<MetricMeta> predicate) {
		if (Strings.isNullOrEmpty(metricName))
			return null;
		MetricMeta m = metas.get(metricName);
		if (m == null) {
			// Runs only on an exact miss, and yields null rather than an exception when nothing
			// matches.
			m = Iterables.find(getMetas(), predicate, null);
		}
		if (m == null) {
			return m;
		}
		String scope = m.getScopeValue(metricName);
		if (Strings.isNullOrEmpty(scope))
			return m;
		// A non-empty scope in the name gives a new meta built from the match, not the stored
		// object.
		return MetricMeta.of(m, scope);
	}
	
	@Override
	public Set<MetricMeta> getMetas() {
		return ImmutableSet.copyOf(metas.values());
	}
	
	@Override
	public Set<MetricCategory> getCategories() {
		return ImmutableSet.copyOf(groups.values());
	}

	@Nullable
	@Override
	public MetricCategory getCategory(String groupId) {
		return groups.get(groupId);
	}

	@Override
	public Set<MetricCategory> getCategoriesOfType(final MetricType type) {
		Iterable<MetricCategory> it = Iterables.filter(groups.values(), new Predicate<MetricCategory>() {

			@Override
			public boolean apply(@Nullable MetricCategory group) {
				return isApplicable(group, type);
			}
		});
		return ImmutableSet.copyOf(it);
	}
	
	private boolean isApplicable(MetricCategory group, MetricType scope) {
		for (MetricMeta each: group.getMetas()) {
			// One meta whose type is included is enough to select the whole category.
			if (scope.includes(each.getMetricType()))
				return true;
		}
		return false;
	}
	
	@Nullable
	@Override
	public MetricCategory getCategoryOfMetric(String metricName) {
		MetricMeta meta = getMeta(metricName);
		if (meta == null)
			return null;
		return meta.getCategory();
	}

	@Override
	public void init() {
		// EnumSet iterates in declaration order, so categories are added from CPU through UPLOAD.
		Set<MetricGroupEnum> enums = Sets.newLinkedHashSet(EnumSet.allOf(MetricGroupEnum.class));
        for (MetricGroupEnum e : enums) {
        	addCategory(e.getMetricGroup());
        }
	}
}
