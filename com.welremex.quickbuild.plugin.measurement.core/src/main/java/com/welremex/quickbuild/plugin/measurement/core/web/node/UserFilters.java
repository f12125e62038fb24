/*
 * Holds a user's saved node filters as a map from filter name to NodeCriteria. It is stored as a
 * MeasurementPlugin user setting, and get loads it for the user in the current Context.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.node;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.plugin.measurement.core.MeasurementPlugin;
import com.welremex.quickbuild.plugin.measurement.core.web.node.criterion.NodeCriteria;
import com.welremex.quickbuild.pluginsupport.PluginSettingHelper;

import java.io.Serializable;
import java.util.Map;

public class UserFilters implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Filters are listed in the order their names were first saved; saving again under an existing
	 * name keeps its place.
	 */
	private Map<String, NodeCriteria> filters = Maps.newLinkedHashMap();

	public Map<String, NodeCriteria> getFilters() {
		return filters;
	}

	public void setFilters(Map<String, NodeCriteria> filters) {
		this.filters = filters;
	}
	
	public boolean isEmpty() {
		return filters.isEmpty();
	}
	
	public static Optional<UserFilters> get() {
		User user = Context.getUser();
		if (user == null) {
			// With no user in the Context there is nothing to load; a missing stored setting also
			// gives absent through fromNullable.
			return Optional.absent();
		}
		
		return Optional.fromNullable((UserFilters) PluginSettingHelper.getUserSetting(MeasurementPlugin.class, user, false));
	}
	
}
