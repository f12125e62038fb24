/*
 * Matches the node that GridNode.isUserAgent flags as the build requester's user agent; the step
 * is not consulted, and the reason only states whether the node is the user agent.
 */
package com.welremex.quickbuild.setting.step.nodematcher;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.stepsupport.Step;

@Editable(name="On build requester's user agent", order=90)
public class UserAgentMatcher implements NodeMatcher {

	private static final long serialVersionUID = 1L;

	@Override
	public MatchResult matches(Step step, GridNode node) {
		boolean result = node.isUserAgent();
		if (result)
			return new MatchResult(true, "Is user agent");
		else
			return new MatchResult(false, "Is not user agent");
	}

}
