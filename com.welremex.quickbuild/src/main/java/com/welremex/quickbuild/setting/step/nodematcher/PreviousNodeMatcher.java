/*
 * Matches the node where the step's previous executed sibling ran; with no such sibling it applies
 * the same parent-or-server rule as ParentNodeMatcher.
 */
package com.welremex.quickbuild.setting.step.nodematcher;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.stepsupport.Step;

@Editable(name="On the node running previous sibling step", order=20)
public class PreviousNodeMatcher implements NodeMatcher {

	private static final long serialVersionUID = 1L;

	@Override
	public MatchResult matches(Step step, GridNode node) {
		Step previousExecuted = step.getPreviousExecutedSibling();
		// A step with no executed sibling before it falls back to the parent's node, or the server
		// at top level, yet still reports the previous-step reason.
		if (previousExecuted == null) {
			boolean result = step.getParent() == null ? node.isServer() : node.equals(step.getParent().getNode());
			if (result)
				return new MatchResult(true, "Is the node running previous step");
			else 
				return new MatchResult(false, "Is not the node running previous step");
		} else {
			// Compares against the node recorded on the sibling step.
			boolean result = node.equals(previousExecuted.getNode());
			if (result)
				return new MatchResult(true, "Is the node running previous step");
			else 
				return new MatchResult(false, "Is not the node running previous step");
		}
	}

}
