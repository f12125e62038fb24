/*
 * Serializable result of an allocation: the chosen grid node, a count per resource name, and the
 * variables passed in. The resources map is copied at construction, so later changes to the
 * caller's map do not reach it; the variables map is kept as given.
 */
package com.welremex.quickbuild.resource;

import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.variable.VariableWrapper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ResourceAllocation implements Serializable {

	private static final long serialVersionUID = 1L;

	private final GridNode node;
	
	private final Map<String, Integer> resources;
	
	private Map<String, VariableWrapper> variables;

	public ResourceAllocation(GridNode node, Map<String, Integer> resources, 
			Map<String, VariableWrapper> variables) {
		this.node = node;
		this.resources = new HashMap<>(resources);
		this.variables = variables;
	}

	public GridNode getNode() {
		return node;
	}

	public Map<String, Integer> getResources() {
		return resources;
	}

	public Map<String, VariableWrapper> getVariables() {
		return variables;
	}
	
}
