/*
 * Supplies ordered panel creators for the build summary view.
 */
package com.welremex.quickbuild.extensionpoint;

import com.welremex.quickbuild.extensionpoint.support.PanelCreator;

import java.util.List;

public interface BuildSummaryContribution {
	
	List<PanelCreator> getPanelCreators();
	
	int getOrder();
}
