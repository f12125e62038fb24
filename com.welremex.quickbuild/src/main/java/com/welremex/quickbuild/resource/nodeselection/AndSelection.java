/*
 * Matches a node only when every listed criterion matches it. Criteria are checked in list order
 * and the loop stops at the first failure, so later criteria, including scripts or resource
 * lookups, are not evaluated. The same matchedResources list goes to each criterion, and an empty
 * criteria list would match every node.
 */
package com.welremex.quickbuild.resource.nodeselection;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;

import java.util.List;

import javax.validation.constraints.Size;

@Editable(name="Nodes matching all specified criterias", order=210)
public class AndSelection implements NodeSelection {
	
	private static final long serialVersionUID = 1L;

	private List<NodeSelectionCriteria> criterias;

	@Editable
	@Size(min=2, max=100)
	public List<NodeSelectionCriteria> getCriterias() {
		return criterias;
	}

	public void setCriterias(List<NodeSelectionCriteria> criterias) {
		this.criterias = criterias;
	}

	@Override
	public boolean matches(GridNode node, List<String> matchedResources) {
		for (NodeSelectionCriteria each: getCriterias()) {
			if (!each.getCriteria().matches(node, matchedResources))
				return false;
		}
		return true;
	}
	
}
