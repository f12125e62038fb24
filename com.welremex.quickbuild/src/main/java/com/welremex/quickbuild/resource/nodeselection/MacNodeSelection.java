/*
 * Matches nodes whose lowercased os.name starts with "mac", so "Mac OS X" matches. A missing
 * attribute reads as "" and does not match.
 */
package com.welremex.quickbuild.resource.nodeselection;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;

import java.util.List;

@Editable(name="All Mac nodes", order=130)
public class MacNodeSelection implements NodeSelection {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean matches(GridNode node, List<String> matchedResources) {
		return node.getAttribute("os.name", "").toLowerCase().startsWith("mac");
	}

}
