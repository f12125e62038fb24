/*
 * Matches nodes whose os.name attribute, lower-cased, starts with "linux", so "Linux" qualifies; a
 * node without that attribute reads as empty and does not match.
 */
package com.welremex.quickbuild.setting.step.nodematcher;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.stepsupport.Step;

@Editable(name="On Linux node", order=120)
public class LinuxNodeMatcher implements NodeMatcher {

	private static final long serialVersionUID = 1L;

	@Override
	public MatchResult matches(Step step, GridNode node) {
		boolean result = node.getAttribute("os.name", "").toLowerCase().startsWith("linux");
		if (result)
			return new MatchResult(true, "Is linux");
		else 
			return new MatchResult(false, "Is not linux");
	}

}
