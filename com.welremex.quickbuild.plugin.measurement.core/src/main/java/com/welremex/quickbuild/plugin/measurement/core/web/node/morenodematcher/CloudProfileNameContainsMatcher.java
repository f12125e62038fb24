/*
 * Accepts grid nodes whose cloud profile name contains a pattern fixed at construction, compared
 * case-sensitively. A null or empty pattern makes matches accept every node, yet isValid reports
 * it invalid, so the composite matcher leaves it out of its text forms. Equality and hashing use
 * only the pattern.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.node.morenodematcher;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.plugin.alert.engine.nodematcher.NodeMatcher;

public class CloudProfileNameContainsMatcher implements NodeMatcher {

	private static final long serialVersionUID = 1L;

	final String pattern;

	public CloudProfileNameContainsMatcher(String pattern) {
		this.pattern = pattern;
	}

	public String getPattern() {
		return pattern;
	}

	@Override
	public boolean matches(GridNode node) {
		if (Strings.isNullOrEmpty(getPattern())) {
			// if pattern is empty, match all.
			return true;
		} else {
			// Nodes without a cloud profile never match. For example, pattern "web" matches
			// profile "prod-web-1" but not "PROD-WEB-1", because contains is case-sensitive.
			if (node.getCloudProfile() != null && node.getCloudProfile().getName().contains(pattern)) {
				return true;
			}
		}
		return false;
	}

	public String getName() {
		return "PROFILE_NAME_CONTAINS";
	}

	@Override
	public String toHtml() {
		return toString();
	}

	@Override
	public String toString() {
		return new StringBuilder("cloud profile name contains [").append(pattern).append("]").toString();
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(pattern);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof CloudProfileNameContainsMatcher)) {
			return false;
		}
		CloudProfileNameContainsMatcher rhs = (CloudProfileNameContainsMatcher) other;
		return Objects.equal(pattern, rhs.pattern);
	}

	@Override
	public boolean isValid() {
		return !Strings.isNullOrEmpty(pattern);
	}
}
