/*
 * Matches nodes whose os.name attribute, lower-cased, starts with "mac", such as "Mac OS X"; a
 * missing attribute reads as empty and does not match.
 */
package com.welremex.quickbuild.setting.step.nodematcher;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.stepsupport.Step;

@Editable(name="On Mac node", order=130)
public class MacNodeMatcher implements NodeMatcher {

	private static final long serialVersionUID = 1L;

	@Override
	public MatchResult matches(Step step, GridNode node) {
		boolean result = node.getAttribute("os.name", "").toLowerCase().startsWith("mac");
		if (result)
			return new MatchResult(true, "Is Mac");
		else 
			return new MatchResult(false, "Is not Mac");
	}

}
