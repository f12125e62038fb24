/*
 * Accepts every grid node whatever the step or node, so choosing this filter places no restriction
 * on which nodes are selected.
 */
package com.welremex.quickbuild.setting.step.repetition.nodefilter;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.stepsupport.Step;

@Editable(name = "Any node", order=30)
public class AnyNodeFilter implements NodeFilter {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean matches(Step step, GridNode node) {
		return true;
	}

}
