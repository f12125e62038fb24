/*
 * Supplies configuration tabs, with an order value for placing them.
 */
package com.welremex.quickbuild.extensionpoint;

import com.welremex.quickbuild.extensionpoint.support.ConfigurationTab;

import java.util.List;

public interface ConfigurationTabContribution {
	List<ConfigurationTab> getTabs();
	
	int getOrder();
}
