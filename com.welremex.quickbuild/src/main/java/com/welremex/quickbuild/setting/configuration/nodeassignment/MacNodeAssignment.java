/*
 * Matches nodes whose lower-cased os.name starts with "mac", so "Mac OS X" qualifies; a node
 * without os.name yields "" and fails.
 */
package com.welremex.quickbuild.setting.configuration.nodeassignment;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;

@Editable(name="All Mac nodes", order=130)
public class MacNodeAssignment implements NodeAssignment {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean matches(GridNode node) {
		return node.getAttribute("os.name", "").toLowerCase().startsWith("mac");
	}

}
