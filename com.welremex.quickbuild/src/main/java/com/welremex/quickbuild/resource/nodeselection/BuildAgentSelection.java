/*
 * Matches a build agent by its configured address, using exact, case-sensitive string equality.
 * The editor's choices come from the agent manager's build agents, sorted by address so they
 * appear in a stable order.
 */
package com.welremex.quickbuild.resource.nodeselection;

import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.AgentManager;
import com.welremex.quickbuild.grid.GridNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="Specified build agent", order=100)
public class BuildAgentSelection implements NodeSelection {

	private static final long serialVersionUID = 1L;

	private String address;
	
	@Editable(name="Build Agent")
	@ChoiceProvider("getAvailableBuildAgents")
	@NotEmpty
	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	@SuppressWarnings("unused")
	private static List<String> getAvailableBuildAgents() {
		List<GridNode> nodes = Quickbuild.getInstance(AgentManager.class).getBuildAgents();
		// String compareTo orders by character code, so "agent10" sorts before "agent2".
		Collections.sort(nodes, new Comparator<GridNode>() {

			@Override
			public int compare(GridNode node1, GridNode node2) {
				return node1.getAddress().compareTo(node2.getAddress());
			}
			
		});
		List<String> nodeAddresses = new ArrayList<>();
		for (GridNode node: nodes) 
			nodeAddresses.add(node.getAddress());
		return nodeAddresses;
	}
	
	@Override
	public boolean matches(GridNode node, List<String> matchedResources) {
		// equals is called on the node's address, so an unset configured address yields false
		// rather than an exception.
		return node.getAddress().equals(getAddress());
	}

}
