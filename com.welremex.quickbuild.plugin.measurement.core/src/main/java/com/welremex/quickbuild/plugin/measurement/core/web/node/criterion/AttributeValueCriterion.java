/*
 * Criterion that matches nodes whose named attribute has a value equal to, or containing, the
 * inherited value; besides op and value it keeps the attribute name, which the editor defaults and
 * binds through the attributeName property.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.node.criterion;

import com.google.common.collect.ImmutableList;
import com.welremex.quickbuild.plugin.alert.engine.nodematcher.HasAttributeValueMatcher;
import com.welremex.quickbuild.plugin.alert.engine.nodematcher.HasAttributeValueMatcher.Operator;
import com.welremex.quickbuild.plugin.alert.engine.nodematcher.NodeMatcher;
import com.welremex.quickbuild.plugin.measurement.core.web.node.morenodematcher.MatcherOperator;

import java.util.List;

@SuppressWarnings("serial")
public class AttributeValueCriterion extends SimpleNodeCriterion {

	private static final long serialVersionUID = 1L;

	/**
	 * Bound by property name in the editor's PropertyModel, so renaming its getter or setter
	 * breaks that binding; it stays null until set.
	 */
	private String attributeName;

	@Override
	public NodeMatcher toNodeMatcher() {
		// EQUALS gives an equals test; every other operator, CONTAINS included, falls through to
		// the contains test.
		if (getOp() == MatcherOperator.EQUALS) {
			return new HasAttributeValueMatcher(attributeName, Operator.equals, getValue());
		} else {
			return new HasAttributeValueMatcher(attributeName, Operator.contains, getValue());
		}
	}

	@Override
	public List<MatcherOperator> getSupportedOperations() {
		return ImmutableList.of(MatcherOperator.EQUALS, MatcherOperator.CONTAINS);
	}

	@Override
	public CriterionType getType() {
		return CriterionType.ATTRIBUTE_VALUE;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

}
