/*
 * Pins a step to one build agent chosen by address: the editor offers the current build agent
 * addresses sorted alphabetically, and matching is an exact comparison of addresses against the
 * node.
 */
package com.welremex.quickbuild.setting.step.nodematcher;

import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.AgentManager;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.stepsupport.Step;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(name="On specified build agent", order=100)
public class BuildAgentMatcher implements NodeMatcher {
	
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
	
	private static List<String> getAvailableBuildAgents() {
		List<GridNode> nodes = Quickbuild.getInstance(AgentManager.class).getBuildAgents();
		// Sorts the agents by address in natural String order, so the choice list reads
		// alphabetically.
		Collections.sort(nodes, new Comparator<GridNode>() {

			@Override
			public int compare(GridNode node1, GridNode node2) {
				return node1.getAddress().compareTo(node2.getAddress());
			}
			
		});
		// Only the addresses are returned, in sorted order, since the stored value is the address
		// string.
		List<String> nodeAddresses = new ArrayList<>();
		for (GridNode node: nodes) {
			nodeAddresses.add(node.getAddress());
		}
		return nodeAddresses;
	}

	@Override
	public MatchResult matches(Step step, GridNode node) {
		// Exact, case-sensitive equality: for example, a node at "host1" does not match a stored
		// "Host1", and a null stored address never matches.
		boolean result = (node.getAddress().equals(getAddress()));
		if (result)
			return new MatchResult(true, "Is build agent '" + getAddress() + "'");
		else 
			return new MatchResult(false, "Is not build agent '" + getAddress() + "'");
	}
}
