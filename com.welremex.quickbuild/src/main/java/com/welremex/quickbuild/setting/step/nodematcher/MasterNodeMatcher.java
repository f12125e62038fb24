/*
 * Matches the node that runs the build's master step, so a step can be placed on the same node;
 * the master step itself never matches.
 */
package com.welremex.quickbuild.setting.step.nodematcher;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.stepsupport.Step;

@Editable(name="On node running master step", order=79)
public class MasterNodeMatcher implements NodeMatcher {

	private static final long serialVersionUID = 1L;

	@Override
	public MatchResult matches(Step step, GridNode node) {
		if (step.isMaster()) {
			return new MatchResult(false, "Master node matcher is not applicable for master step itself");
		} else {
			// Looks up the master step's node through the build on each call, so the master step
			// must already have a node assigned.
			String masterNodeAddress = step.getBuild().getMasterStep().getNode().getAddress();
			if (node.getAddress().equals(masterNodeAddress))
				return new MatchResult(true, "Is the node running master step");
			else
				return new MatchResult(false, "Is not the node running master step");
		}
	}

}
