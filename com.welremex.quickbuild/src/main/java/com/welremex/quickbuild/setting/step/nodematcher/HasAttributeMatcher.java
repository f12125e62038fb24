/*
 * Matches a node that has the attribute named in the inherited attribute field, whatever its
 * value, and names the checked attribute in the reason for either outcome.
 */
package com.welremex.quickbuild.setting.step.nodematcher;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.stepsupport.Step;

@Editable(name="On node with specified attribute", order=180)
public class HasAttributeMatcher extends AttributeMatcher {

	private static final long serialVersionUID = 1L;

	@Override
	public MatchResult matches(Step step, GridNode node) {
		boolean result = node.hasAttribute(getAttribute());
		if (result)
			return new MatchResult(true, "Has attribute '" + getAttribute() + "'");
		else 
			return new MatchResult(false, "Does not have attribute '" + getAttribute() + "'");
	}

}
