/*
 * Combines several node filters so that a node passes only when every listed entry's filter
 * accepts it for the given step. The entries are checked in list order.
 */
package com.welremex.quickbuild.setting.step.repetition.nodefilter;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.stepsupport.Step;

import java.util.List;

import javax.validation.constraints.Size;

@Editable(name = "Node matching all specified criterias", order=210)
public class AndFilter implements NodeFilter {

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
		// Stops at the first filter that rejects the node, so later filters are never evaluated.
		// An empty list would let the loop finish and match.
		for (NodeFilterCriteria each : getCriterias()) {
			if (!each.getCriteria().matches(step, node))
				return false;
		}
		return true;
	}

}
