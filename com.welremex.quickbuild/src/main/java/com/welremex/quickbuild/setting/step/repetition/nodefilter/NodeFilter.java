/*
 * Contract for deciding whether a grid node qualifies for a given step. Implementations must be
 * serializable.
 */
package com.welremex.quickbuild.setting.step.repetition.nodefilter;

import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.stepsupport.Step;

import java.io.Serializable;

public interface NodeFilter extends Serializable {

	boolean matches(Step step, GridNode node);
	
}
