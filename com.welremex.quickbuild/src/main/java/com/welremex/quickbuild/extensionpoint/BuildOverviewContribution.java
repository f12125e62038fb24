package com.welremex.quickbuild.extensionpoint;

import com.welremex.quickbuild.extensionpoint.support.PanelCreator;

import java.util.List;

public interface BuildOverviewContribution {
	
	List<PanelCreator> getPanelCreators();
	
	/**
	 * Int sort key placing these panels among other overview contributions.
	 */
	int getOrder();
	
	/**
	 * Whether this contribution applies in the current context. Applies unless an implementation
	 * says otherwise.
	 */
	default boolean isApplicable() {
		return true;
	}
}
