/*
 * Matches a grid node when at least one listed criterion matches it. Criteria are tested in list
 * order, stopping at the first success; validation requires 2 to 100 entries.
 */
package com.welremex.quickbuild.setting.configuration.nodeassignment;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;

import java.util.List;

import javax.validation.constraints.Size;

@Editable(name="Nodes matching one of specified criterias", order=220)
public class OrAssignment implements NodeAssignment {

	private static final long serialVersionUID = 1L;
	
	private List<NodeAssignmentCriteria> criterias;
	
	@Editable
	@Size(min=2, max=100)
	public List<NodeAssignmentCriteria> getCriterias() {
		return criterias;
	}

	public void setCriterias(List<NodeAssignmentCriteria> criterias) {
		this.criterias = criterias;
	}

	@Override
	public boolean matches(GridNode node) {
		// Short-circuit example: with criteria [Linux nodes, Mac nodes], a Linux node returns true
		// before the Mac test runs.
		for (NodeAssignmentCriteria each:  getCriterias()) {
			if (each.getCriteria().matches(node))
				return true;
		}
		return false;
	}

}
