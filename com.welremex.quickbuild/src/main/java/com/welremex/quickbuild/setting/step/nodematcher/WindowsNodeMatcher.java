/*
 * Detects Windows nodes by checking whether the lowercased os.name attribute starts with "win", so
 * a value like "Windows 10" matches; a missing attribute defaults to an empty string and never
 * matches.
 */
package com.welremex.quickbuild.setting.step.nodematcher;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.stepsupport.Step;

@Editable(name="On Windows node", order=110)
public class WindowsNodeMatcher implements NodeMatcher {

	private static final long serialVersionUID = 1L;

	@Override
	public MatchResult matches(Step step, GridNode node) {
		boolean result = node.getAttribute("os.name", "").toLowerCase().startsWith("win");
		if (result)
			return new MatchResult(true, "Is Windows");
		else
			return new MatchResult(false, "Is not Windows");
	}

}
