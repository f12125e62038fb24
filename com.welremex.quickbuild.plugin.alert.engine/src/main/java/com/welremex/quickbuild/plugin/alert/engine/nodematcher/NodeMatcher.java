/*
 * Contract that every node matcher implements: test a grid node, report validity, and render a
 * name and HTML.
 */
package com.welremex.quickbuild.plugin.alert.engine.nodematcher;

import com.welremex.quickbuild.grid.GridNode;

import java.io.Serializable;

public interface NodeMatcher extends Serializable {
	
	public String getName();

	public String toHtml();

	public boolean matches(GridNode node);
	
	public boolean isValid();
}
