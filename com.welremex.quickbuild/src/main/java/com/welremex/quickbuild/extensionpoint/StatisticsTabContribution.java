package com.welremex.quickbuild.extensionpoint;

import com.welremex.quickbuild.web.component.tabbedpanel.Tab;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable, so every field of an implementation must be serializable too.
 */
public interface StatisticsTabContribution extends Serializable {

	List<Tab> getTabs();
	
	int getOrder();
	
	/**
	 * Whether this contribution applies in the current context. Applies unless an implementation
	 * says otherwise.
	 */
	default boolean isApplicable() {
		return true;
	}
}
