/*
 * Inverts a nested node assignment: a node matches exactly when the wrapped criterion does not.
 */
package com.welremex.quickbuild.setting.configuration.nodeassignment;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;

import javax.validation.constraints.NotNull;

@Editable(name="On node not matching specified criteria", order=224)
public class NotAssignment implements NodeAssignment {

	private static final long serialVersionUID = 1L;

	private NodeAssignment criteria;
	
	@Editable
	@NotNull
	public NodeAssignment getCriteria() {
		return criteria;
	}

	public void setCriteria(NodeAssignment criteria) {
		this.criteria = criteria;
	}

	@Override
	public boolean matches(GridNode node) {
		// Example: wrapping ServerNodeAssignment matches every node for which isServer is false.
		return !criteria.matches(node);
	}

}
