/*
 * Matches every node unconditionally. matchedResources is not consulted, so this selection never
 * takes part in recursion checks.
 */
package com.welremex.quickbuild.resource.nodeselection;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;

import java.util.List;

@Editable(name="All nodes", order=30)
public class AnyNodeSelection implements NodeSelection {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean matches(GridNode node, List<String> matchedResources) {
		return true;
	}

}
