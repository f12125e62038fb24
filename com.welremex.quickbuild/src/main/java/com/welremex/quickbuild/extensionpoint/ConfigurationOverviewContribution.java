/*
 * Supplies panel creators for the configuration overview, with an order value.
 */
package com.welremex.quickbuild.extensionpoint;

import com.welremex.quickbuild.extensionpoint.support.PanelCreator;

import java.util.List;

public interface ConfigurationOverviewContribution {
	
	List<PanelCreator> getPanelCreators();
	
	int getOrder();
}
