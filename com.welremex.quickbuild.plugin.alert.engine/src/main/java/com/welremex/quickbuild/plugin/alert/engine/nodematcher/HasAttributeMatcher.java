/*
 * Accepts a node when it carries the configured attribute. The attribute name is stored in the
 * AttributeMatcher base, which also supplies equality and hashing.
 */
package com.welremex.quickbuild.plugin.alert.engine.nodematcher;

import com.google.common.base.Strings;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.grid.GridNode;

@Editable(name="All nodes with specified attribute", order=180)
public class HasAttributeMatcher extends AttributeMatcher {

	private static final long serialVersionUID = 1L;

	public HasAttributeMatcher() {
		
	}
	
	/**
	 * Takes the attribute name, not an expected value, and stores it through the base setter.
	 */
	public HasAttributeMatcher(String value) {
		setAttribute(value);
	}

	@Override
	public boolean matches(GridNode node) {
		return node.hasAttribute(getAttribute());
	}

	@Override
	public String getName() {
		return "HAS_ATTRIBUTE";
	}

	@Override
	public String toString() {
		return "has attribute [" + getAttribute() + "]";
	}

	@Override
	public String toHtml() {
		return "has attribute <code>" + getAttribute() + "</code>";
	}

	@Override
	public boolean isValid() {
		return !Strings.isNullOrEmpty(getAttribute());
	}
}
