/*
 * Accepts a grid node only when the node reports itself as a build agent. The step argument plays
 * no part.
 */
package com.welremex.quickbuild.setting.step.repetition.nodefilter;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.stepsupport.Step;

@Editable(name="Any build agent", order=40)
public class AnyBuildAgentFilter implements NodeFilter {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean matches(Step step, GridNode node) {
		return node.isBuildAgent();
	}

}
