/*
 * Inverts one nested selection and passes matchedResources through unchanged. Exceptions from the
 * nested selection, such as a recursion error from ResourceNodeSelection, propagate instead of
 * becoming a match.
 */
package com.welremex.quickbuild.resource.nodeselection;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;

import java.util.List;

import javax.validation.constraints.NotNull;

@Editable(name="On node not matching specified criteria", order=224)
public class NotSelection implements NodeSelection {

	private static final long serialVersionUID = 1L;

	private NodeSelection criteria;
	
	@Editable
	@NotNull
	public NodeSelection getCriteria() {
		return criteria;
	}

	public void setCriteria(NodeSelection criteria) {
		this.criteria = criteria;
	}

	@Override
	public boolean matches(GridNode node, List<String> matchedResources) {
		return !criteria.matches(node, matchedResources);
	}
	
}
