/*
 * Supplies the list of tabs to show for a given session id.
 */
package com.welremex.quickbuild.web.page.grid;

import com.welremex.quickbuild.web.component.tabbedpanel.Tab;

import java.util.List;

public interface NodeTabContribution {

	List<Tab> getTabs(String sessionId);
	
}
