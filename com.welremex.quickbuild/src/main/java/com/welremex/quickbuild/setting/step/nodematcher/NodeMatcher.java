/*
 * Contract for deciding whether a grid node matches a step, returning the outcome together with
 * its reasons.
 */
package com.welremex.quickbuild.setting.step.nodematcher;

import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.stepsupport.Step;

import java.io.Serializable;

public interface NodeMatcher extends Serializable {

	MatchResult matches(Step step, GridNode node);
	
}
