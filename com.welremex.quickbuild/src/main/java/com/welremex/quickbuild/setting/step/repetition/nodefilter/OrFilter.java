/*
 * Combines several node filters so that a node passes when at least one listed entry's filter
 * accepts it. The entries are checked in list order.
 */
package com.welremex.quickbuild.setting.step.repetition.nodefilter;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.stepsupport.Step;

import java.util.List;

import javax.validation.constraints.Size;

@Editable(name = "Node matching one of specified criterias", order=220)
public class OrFilter implements NodeFilter {

	private static final long serialVersionUID = 1L;

	private List<NodeFilterCriteria> criterias;

	@Editable
	@Size(min = 2, max = 100)
	public List<NodeFilterCriteria> getCriterias() {
		return criterias;
	}

	public void setCriterias(List<NodeFilterCriteria> criterias) {
		this.criterias = criterias;
	}

	@Override
	public boolean matches(Step step, GridNode node) {
		// Returns on the first filter that accepts the node, skipping the rest. An empty list
		// would let the loop finish and reject.
		for (NodeFilterCriteria each : getCriterias()) {
			if (each.getCriteria().matches(step, node))
				return true;
		}
		return false;
	}

}
