/*
 * Matches nodes whose os.name attribute, lower-cased, starts with "linux"; a node without os.name
 * yields "" and does not match.
 */
package com.welremex.quickbuild.setting.configuration.nodeassignment;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;

@Editable(name="All Linux nodes", order=120)
public class LinuxNodeAssignment implements NodeAssignment {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean matches(GridNode node) {
		return node.getAttribute("os.name", "").toLowerCase().startsWith("linux");
	}

}
