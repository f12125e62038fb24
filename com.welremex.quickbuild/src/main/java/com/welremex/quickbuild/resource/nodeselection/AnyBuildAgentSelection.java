/*
 * Matches exactly the nodes that report being build agents and ignores matchedResources.
 */
package com.welremex.quickbuild.resource.nodeselection;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;

import java.util.List;

@Editable(name="All build agents", order=40)
public class AnyBuildAgentSelection implements NodeSelection {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean matches(GridNode node, List<String> matchedResources) {
		return node.isBuildAgent();
	}

}
