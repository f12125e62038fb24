/*
 * Matches only the node that GridNode.isServer reports as the server, ignoring the step entirely;
 * the reason says whether the candidate is the server.
 */
package com.welremex.quickbuild.setting.step.nodematcher;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.stepsupport.Step;

@Editable(name="On server", order=80)
public class ServerNodeMatcher implements NodeMatcher {

	private static final long serialVersionUID = 1L;

	@Override
	public MatchResult matches(Step step, GridNode node) {
		boolean result = node.isServer();
		if (result)
			return new MatchResult(true, "Is server");
		else
			return new MatchResult(false, "Is not server");
	}

}
