/*
 * Accepts nodes whose address contains the configured pattern as a substring, ignoring case. The
 * pattern is the only state and drives equality, hashing and rendering.
 */
package com.welremex.quickbuild.plugin.alert.engine.nodematcher;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.grid.GridNode;

@Editable(name="Name contains specified pattern", order=180)
public class NameContainsMatcher implements NodeMatcher {

	private static final long serialVersionUID = 1L;

	private String pattern;
	
	public NameContainsMatcher() {
		
	}
	
	public NameContainsMatcher(String pattern) {
		this.pattern = pattern;
	}
	
	@Override
	public boolean matches(GridNode node) {
		// A null or empty pattern accepts every node, though isValid reports such a matcher
		// invalid. Otherwise both sides are lowercased first, so pattern "Build" matches address
		// "ci-build-02".
		if (Strings.isNullOrEmpty(getPattern()))
			return true;
		else
			return node.getAddress().toLowerCase().contains(getPattern().toLowerCase());
	}

	@Editable(name="Pattern")
	@Scriptable
	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}
	
	@Override
	public int hashCode() {
		return Objects.hashCode(pattern);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (!(other instanceof NameContainsMatcher))
			return false;
		NameContainsMatcher rhs = (NameContainsMatcher) other;
		return Objects.equal(pattern, rhs.pattern);
	}

	@Override
	public String toString() {
		return "name contains [" + getPattern() + "]";
	}

	@Override
	public String getName() {
		return "NAME_CONTAINS";
	}

	@Override
	public String toHtml() {
		return "name contains <code>" + getPattern() + "</code>";
	}

	@Override
	public boolean isValid() {
		return !Strings.isNullOrEmpty(pattern);
	}
}
