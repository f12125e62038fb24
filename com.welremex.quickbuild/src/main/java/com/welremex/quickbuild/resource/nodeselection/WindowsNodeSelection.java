/*
 * Picks grid nodes whose os.name attribute, lowercased, begins with "win", so "Windows 10"
 * matches. A node without the attribute reads as empty and never matches.
 */
package com.welremex.quickbuild.resource.nodeselection;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;

import java.util.List;

@Editable(name="Windows node", order=110)
public class WindowsNodeSelection implements NodeSelection {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean matches(GridNode node, List<String> matchedResources) {
		return node.getAttribute("os.name", "").toLowerCase().startsWith("win");
	}

}
