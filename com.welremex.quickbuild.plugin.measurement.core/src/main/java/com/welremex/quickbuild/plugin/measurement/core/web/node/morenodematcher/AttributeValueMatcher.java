/*
 * Holds an operator and a pattern for attribute-value matching of grid nodes, both editable
 * through bean accessors. Validity depends only on the pattern being non-empty, while matching
 * accepts no node at all.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.node.morenodematcher;

import com.google.common.base.Strings;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.plugin.alert.engine.nodematcher.NodeMatcher;

public class AttributeValueMatcher implements NodeMatcher {

	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to CONTAINS until setOperator is called; neither matches nor isValid reads it.
	 */
	private MatcherOperator operator = MatcherOperator.CONTAINS;
	
	private String pattern;

	public String getName() {
		return "Attribute Value Matcher";
	}

	@Override
	public String toHtml() {
		return toString();
	}
	
	@Override
	public boolean matches(GridNode node) {
		// Matches no node.
		return false;
	}

	@Override
	public boolean isValid() {
		// A null or empty pattern makes the matcher invalid whatever the operator.
		return !Strings.isNullOrEmpty(pattern);
	}

	public MatcherOperator getOperator() {
		return operator;
	}

	public void setOperator(MatcherOperator operator) {
		this.operator = operator;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

}
