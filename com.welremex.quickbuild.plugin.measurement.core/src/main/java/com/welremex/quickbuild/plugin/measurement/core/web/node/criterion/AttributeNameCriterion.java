/*
 * Criterion that matches nodes having an attribute with the given name; it allows only the EQUALS
 * operator and builds a HasAttributeMatcher from the inherited value, whatever op is set.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.node.criterion;

import com.google.common.collect.ImmutableList;
import com.welremex.quickbuild.plugin.alert.engine.nodematcher.HasAttributeMatcher;
import com.welremex.quickbuild.plugin.alert.engine.nodematcher.NodeMatcher;
import com.welremex.quickbuild.plugin.measurement.core.web.node.morenodematcher.MatcherOperator;

import java.util.List;

@SuppressWarnings("serial")
public class AttributeNameCriterion extends SimpleNodeCriterion {

	private static final long serialVersionUID = 1L;

	public AttributeNameCriterion() {
	}
	
	public AttributeNameCriterion(MatcherOperator op, String value) {
		super(op, value);
	}

	@Override
	public NodeMatcher toNodeMatcher() {
		// The op field is not read here; the stored value is the attribute name, which the editor
		// picks from the grid's attribute names.
		return new HasAttributeMatcher(value);
	}

	@Override
	public List<MatcherOperator> getSupportedOperations() {
		return ImmutableList.of(MatcherOperator.EQUALS);
	}

	@Override
	public CriterionType getType() {
		return CriterionType.ATTRIBUTE_NAME;
	}

}
