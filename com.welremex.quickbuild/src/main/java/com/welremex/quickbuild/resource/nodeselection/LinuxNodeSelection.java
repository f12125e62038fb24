/*
 * Matches nodes whose os.name attribute, lowercased, starts with "linux". A node without the
 * attribute reads as "" and does not match.
 */
package com.welremex.quickbuild.resource.nodeselection;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;

import java.util.List;

@Editable(name="All Linux nodes", order=120)
public class LinuxNodeSelection implements NodeSelection {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean matches(GridNode node, List<String> matchedResources) {
		return node.getAttribute("os.name", "").toLowerCase().startsWith("linux");
	}

}
