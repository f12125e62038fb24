/*
 * Predicate deciding whether a grid node qualifies; And, Or and Not assignments compose
 * implementations.
 */
package com.welremex.quickbuild.setting.configuration.nodeassignment;

import com.welremex.quickbuild.grid.GridNode;

import java.io.Serializable;

public interface NodeAssignment extends Serializable {

	boolean matches(GridNode node);
	
}
