/*
 * Matches any node that reports itself as a build agent, and gives a one-line reason in either
 * case, so a node that is not an agent is rejected.
 */
package com.welremex.quickbuild.setting.step.nodematcher;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.stepsupport.Step;

@Editable(name="On any build agent", order=40)
public class AnyBuildAgentMatcher implements NodeMatcher {

	private static final long serialVersionUID = 1L;

	@Override
	public MatchResult matches(Step step, GridNode node) {
		boolean result = node.isBuildAgent();
		if (result) 
			return new MatchResult(true, "Is build agent");
		else
			return new MatchResult(false, "Is not build agent");
	}

}
