/*
 * Detects Solaris nodes from the node's os.name attribute, ignoring the step.
 */
package com.welremex.quickbuild.setting.step.nodematcher;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.stepsupport.Step;

@Editable(name="On Solaris node", order=140)
public class SolarisNodeMatcher implements NodeMatcher {

	private static final long serialVersionUID = 1L;

	@Override
	public MatchResult matches(Step step, GridNode node) {
		// A missing os.name defaults to an empty string, which matches neither prefix; lowercasing
		// lets "SunOS" or "Solaris" match.
		String osname = node.getAttribute("os.name", "").toLowerCase();
		boolean result = osname.startsWith("solaris") || osname.startsWith("sunos");
		if (result)
			return new MatchResult(true, "Is Solaris");
		else
			return new MatchResult(false, "Is not Solaris");
	}

}
