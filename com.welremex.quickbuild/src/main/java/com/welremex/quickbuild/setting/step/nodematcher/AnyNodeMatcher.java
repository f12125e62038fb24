/*
 * Matches every node unconditionally, ignoring both the step and the node, and gives a fixed
 * reason string.
 */
package com.welremex.quickbuild.setting.step.nodematcher;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.stepsupport.Step;

@Editable(name="On any node", order=30)
public class AnyNodeMatcher implements NodeMatcher {

	private static final long serialVersionUID = 1L;

	@Override
	public MatchResult matches(Step step, GridNode node) {
		return new MatchResult(true, "Always match");
	}

}
