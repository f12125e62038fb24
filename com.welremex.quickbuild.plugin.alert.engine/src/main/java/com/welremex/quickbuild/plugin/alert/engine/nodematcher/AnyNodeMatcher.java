/*
 * Matches every node it is asked about and holds no state, so all instances are interchangeable.
 */
package com.welremex.quickbuild.plugin.alert.engine.nodematcher;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;

@Editable(name="All Active Nodes", order=40)
public class AnyNodeMatcher implements NodeMatcher {
	
	private static final long serialVersionUID = 1L;

	@Override
	public boolean matches(GridNode any) {
		return true;
	}

	@Override
	public boolean equals(Object other) {
		// Any two instances are equal, and hashing on the class object keeps hashCode consistent
		// with that.
		return (this == other) || (other instanceof AnyNodeMatcher);
	}

	@Override
	public int hashCode() {
		return AnyNodeMatcher.class.hashCode();
	}

	@Override
	public String toString() {
		return "Any active node";
	}

	@Override
	public String getName() {
		return "ANY";
	}

	@Override
	public String toHtml() {
		return toString();
	}
	
	@Override
	public boolean isValid() {
		return true;
	}
}
