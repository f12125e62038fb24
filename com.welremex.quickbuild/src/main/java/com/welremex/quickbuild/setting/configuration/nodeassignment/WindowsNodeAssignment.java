/*
 * Node assignment accepting nodes whose os.name attribute, lowercased, starts with "win"; a
 * missing attribute defaults to empty text, so such nodes never match.
 */
package com.welremex.quickbuild.setting.configuration.nodeassignment;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;

@Editable(name = "Windows node", order=110)
public class WindowsNodeAssignment implements NodeAssignment {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean matches(GridNode node) {
		return node.getAttribute("os.name", "").toLowerCase().startsWith("win");
	}

}
