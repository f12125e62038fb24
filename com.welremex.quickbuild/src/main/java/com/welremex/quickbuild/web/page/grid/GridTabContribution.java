/*
 * Plugin extension point that supplies extra top-level tabs for the grid page.
 */
package com.welremex.quickbuild.web.page.grid;

import com.welremex.quickbuild.web.component.tabbedpanel.Tab;

import java.io.Serializable;
import java.util.List;

public interface GridTabContribution extends Serializable {
	
	List<Tab> getTabs();
	
}
