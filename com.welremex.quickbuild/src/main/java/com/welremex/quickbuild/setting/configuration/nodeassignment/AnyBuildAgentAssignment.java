/*
 * Matches exactly the grid nodes for which GridNode.isBuildAgent returns true.
 */
package com.welremex.quickbuild.setting.configuration.nodeassignment;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;

@Editable(name="All build agents", order=40)
public class AnyBuildAgentAssignment implements NodeAssignment {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean matches(GridNode node) {
		return node.isBuildAgent();
	}

}
