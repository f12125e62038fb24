/*
 * Contract for picking one grid node from a collection of candidate nodes for a given step; it
 * extends Serializable so implementations can be serialized.
 */
package com.welremex.quickbuild.setting.step.nodepreference;

import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.stepsupport.Step;

import java.io.Serializable;
import java.util.Collection;

public interface NodePreference extends Serializable {

	GridNode getPreference(Collection<GridNode> nodes, Step step);
}
