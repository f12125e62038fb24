/*
 * Accepts a grid node when its address equals the configured name, ignoring case. The name is set
 * at construction and can be replaced through setName or setNodeName, which write the same field.
 * Equality, hashing and validity depend only on that name.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.node.morenodematcher;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.plugin.alert.engine.nodematcher.NodeMatcher;

public class NodeNameEquals implements NodeMatcher {

	private static final long serialVersionUID = 1L;
	private String nodeName;

	public NodeNameEquals(String name) {
		this.nodeName = name;
	}

	public void setName(String name) {
		nodeName = name;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getName() {
		return "Node Name Equals";
	}

	@Override
	public String toHtml() {
		return toString();
	}

	@Override
	public boolean matches(GridNode node) {
		// The node's address is what gets compared; a null nodeName gives false, and "Build-01"
		// matches address "build-01".
		return node.getAddress().equalsIgnoreCase(nodeName);
	}

	@Override
	public String toString() {
		return new StringBuilder("node name = ").append(nodeName).toString();
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(nodeName);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if ((other instanceof NodeNameEquals)) {
			NodeNameEquals rhs = (NodeNameEquals) other;
			return Objects.equal(nodeName, rhs.nodeName);
		}
		return false;
	}

	@Override
	public boolean isValid() {
		// A null or empty name makes the matcher invalid, so a composite holding it is invalid
		// too.
		return !Strings.isNullOrEmpty(nodeName);
	}
}
