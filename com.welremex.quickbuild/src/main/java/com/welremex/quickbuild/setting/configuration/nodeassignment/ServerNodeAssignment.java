/*
 * Matches nodes for which GridNode.isServer returns true; the node itself decides.
 */
package com.welremex.quickbuild.setting.configuration.nodeassignment;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;

@Editable(name="Server node", order=80)
public class ServerNodeAssignment implements NodeAssignment {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean matches(GridNode node) {
		return node.isServer();
	}

}
