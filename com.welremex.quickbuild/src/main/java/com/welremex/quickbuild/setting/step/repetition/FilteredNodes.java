/*
 * Produces parameter values from the addresses of grid nodes that the configured filter accepts
 * for the step, in the order the grid returns all its nodes.
 */
package com.welremex.quickbuild.setting.step.repetition;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.setting.step.repetition.nodefilter.NodeFilter;
import com.welremex.quickbuild.stepsupport.Step;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

@Editable(name="Addresses of all nodes filtered by specified criteria", order=20)
public class FilteredNodes implements ParamValues {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Filter tested against every node of the grid; the getter is marked NotNull.
	 */
	private NodeFilter nodeFilter;

	@Editable(name="Criteria", order=100, description="Specify the criteria to filter nodes.")
	@NotNull
	public NodeFilter getNodeFilter() {
		return nodeFilter;
	}

	public void setNodeFilter(NodeFilter nodeFilter) {
		this.nodeFilter = nodeFilter;
	}

	@Override
	public List<String> get(Step step) {
		List<String> values = new ArrayList<>();

		for (GridNode each: Grid.instance.getAllNodes()) {
			// Every node in the grid is tested, so the list is empty when none match.
			if (getNodeFilter().matches(step, each))
				values.add(each.getAddress());
		}

		return values;
	}

}
