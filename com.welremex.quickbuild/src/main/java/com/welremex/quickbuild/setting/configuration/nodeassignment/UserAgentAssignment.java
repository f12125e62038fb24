/*
 * Node assignment accepting a grid node exactly when that node reports itself as a user agent; it
 * holds no settings.
 */
package com.welremex.quickbuild.setting.configuration.nodeassignment;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;

@Editable(name = "On build requester's user agent", order=90)
public class UserAgentAssignment implements NodeAssignment {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean matches(GridNode node) {
		return node.isUserAgent();
	}

}
