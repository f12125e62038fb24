/*
 * Supplies main tabs, with an order value for placing them.
 */
package com.welremex.quickbuild.extensionpoint;

import com.welremex.quickbuild.extensionpoint.support.MainTab;

import java.util.List;

public interface MainTabContribution {
	List<MainTab> getTabs();
	
	int getOrder();
}
