/*
 * Matches nodes that carry the configured attribute at all, whatever its value.
 * HashAttributeValueSelection also compares the value.
 */
package com.welremex.quickbuild.resource.nodeselection;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;

import java.util.List;

@Editable(name="All nodes with specified attribute", order=180)
public class HasAttributeSelection extends AttributeSelection {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean matches(GridNode node, List<String> matchedResources) {
		return node.hasAttribute(getAttribute());
	}
	
}
