/*
 * Matches the node that runs the step's parent, falling back to the server for a top-level step.
 */
package com.welremex.quickbuild.setting.step.nodematcher;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.stepsupport.Step;

@Editable(name="On the same node running parent step (or server if no parent)", order=10)
public class ParentNodeMatcher implements NodeMatcher {

	private static final long serialVersionUID = 1L;

	@Override
	public MatchResult matches(Step step, GridNode node) {
		// A step without a parent matches only server nodes; otherwise equality with the parent's
		// node decides, and the reason mentions the parent in both cases.
		boolean result = step.getParent() == null ? node.isServer() : node.equals(step.getParent().getNode());
		if (result)
			return new MatchResult(true, "Is the node running parent step");
		else 
			return new MatchResult(false, "Is not the node running parent step");
	}

}
