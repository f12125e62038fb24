/*
 * Accepts a node that has the attribute named in the inherited setting, whatever value that
 * attribute holds.
 */
package com.welremex.quickbuild.setting.step.repetition.nodefilter;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.stepsupport.Step;

@Editable(name="Node with specified attribute", order=180)
public class HasAttributeFilter extends AttributeFilter {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean matches(Step step, GridNode node) {
		return node.hasAttribute(getAttribute());
	}

}
