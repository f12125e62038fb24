/*
 * Accepts nodes whose whole address matches the configured Java regular expression. The pattern
 * string is the only state and drives equality, hashing and rendering.
 */
package com.welremex.quickbuild.plugin.alert.engine.nodematcher;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.grid.GridNode;

import java.util.regex.Pattern;

@Editable(name="Node name matches specified pattern", order=200)
public class NameRegexMatcher implements NodeMatcher {

	private static final long serialVersionUID = 1L;

	private String pattern;
	
	@Override
	public boolean matches(GridNode node) {
		// A null or empty pattern accepts every node. Otherwise Pattern.matches compiles the
		// pattern on each call and needs the entire address to match, so "node" fails on "node-7"
		// while "node-.*" passes.
		if (Strings.isNullOrEmpty(pattern))
			return true;
		else
			return Pattern.matches(getPattern(), node.getAddress());
	}

	@Editable(name="Regex pattern")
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
		if (!(other instanceof NameRegexMatcher))
			return false;
		NameRegexMatcher rhs = (NameRegexMatcher) other;
		return Objects.equal(pattern, rhs.pattern);
	}
	
	@Override
	public String toString() {
		return "name match pattern [" + getPattern() + "]";
	}

	@Override
	public String getName() {
		return "NAME_REGEX";
	}

	@Override
	public String toHtml() {
		return "name match <code>" + getPattern() + "</code>";
	}

	@Override
	public boolean isValid() {
		// Only emptiness is tested here; the pattern is not compiled.
		return !Strings.isNullOrEmpty(pattern);
	}
}
