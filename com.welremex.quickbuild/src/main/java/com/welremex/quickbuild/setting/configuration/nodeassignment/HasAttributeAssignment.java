/*
 * Matches a node when GridNode.hasAttribute reports the inherited attribute name as present,
 * whatever that attribute's value is.
 */
package com.welremex.quickbuild.setting.configuration.nodeassignment;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;

@Editable(name="All nodes with specified attribute", order=180)
public class HasAttributeAssignment extends AttributeAssignment {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean matches(GridNode node) {
		return node.hasAttribute(getAttribute());
	}

}
