/*
 * Picks grid nodes whose os.name attribute, lowercased, begins with "solaris" or "sunos". A node
 * without that attribute falls back to an empty string and is not matched.
 */
package com.welremex.quickbuild.resource.nodeselection;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;

import java.util.List;

@Editable(name="Solaris node", order=140)
public class SolarisNodeSelection implements NodeSelection {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean matches(GridNode node, List<String> matchedResources) {
		String osname = node.getAttribute("os.name", "").toLowerCase();
		return osname.startsWith("solaris") || osname.startsWith("sunos");
	}

}
