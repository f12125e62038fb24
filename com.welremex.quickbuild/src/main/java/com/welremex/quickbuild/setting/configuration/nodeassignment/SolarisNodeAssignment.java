/*
 * Matches nodes whose lower-cased os.name starts with "solaris" or "sunos", so both "SunOS" and
 * "Solaris" qualify; a node without os.name yields "" and fails.
 */
package com.welremex.quickbuild.setting.configuration.nodeassignment;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;

@Editable(name="Solaris node", order=140)
public class SolarisNodeAssignment implements NodeAssignment {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean matches(GridNode node) {
		String osname = node.getAttribute("os.name", "").toLowerCase();
		return osname.startsWith("solaris") || osname.startsWith("sunos");
	}

}
