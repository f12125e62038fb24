/*
 * Expand state for configuration trees as a set of expanded ids, beginning with the root id so the
 * root starts open. Keys must be Long: setExpanded(true) casts, so any other key type throws
 * ClassCastException, and removing an absent id does nothing.
 */
package com.welremex.quickbuild.web.component.configuration;

import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.web.component.treetable.TreeState;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class ConfigurationTreeState implements TreeState {
	
	private Set<Long> expandedConfigurationIds = new HashSet<>();
	
	public ConfigurationTreeState() {
		expandedConfigurationIds.add(Configuration.ROOT_ID);
	}

	@Override
	public boolean isExpanded(Serializable nodeKey) {
		return expandedConfigurationIds.contains(nodeKey);
	}

	@Override
	public void setExpanded(Serializable nodeKey, boolean expanded) {
		if (expanded)
			expandedConfigurationIds.add((Long)nodeKey);
		else
			expandedConfigurationIds.remove(nodeKey);
	}

}
