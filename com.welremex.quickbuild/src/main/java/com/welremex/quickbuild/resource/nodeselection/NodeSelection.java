package com.welremex.quickbuild.resource.nodeselection;

import com.welremex.quickbuild.grid.GridNode;

import java.io.Serializable;
import java.util.List;

/**
 * Nodes can be matched using different kind of node selections.
 *
 */
@SuppressWarnings("serial")
public interface NodeSelection extends Serializable {

	/**
	 * Check if this selection matches specified node.
	 * 
	 * @param node
	 * 			node to be checked
	 * @param matchedResources 
	 * 			resources that are already checked (used to prevent recursive selection from a resource to itself)
	 * 			
	 * @return
	 * 			true if node matches
	 */
	public boolean matches(GridNode node, List<String> matchedResources);
	
}
