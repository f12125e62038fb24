/*
 * Criterion that matches nodes by name, either exactly or by substring, depending on the operator.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.node.criterion;

import com.google.common.collect.ImmutableList;
import com.welremex.quickbuild.plugin.alert.engine.nodematcher.NameContainsMatcher;
import com.welremex.quickbuild.plugin.alert.engine.nodematcher.NodeMatcher;
import com.welremex.quickbuild.plugin.measurement.core.web.node.morenodematcher.MatcherOperator;
import com.welremex.quickbuild.plugin.measurement.core.web.node.morenodematcher.NodeNameEquals;

import java.util.List;

@SuppressWarnings("serial")
public class NodeNameCriterion extends SimpleNodeCriterion {

	private static final long serialVersionUID = 1L;

	public NodeNameCriterion() {
	}

	public NodeNameCriterion(MatcherOperator op, String value) {
		super(op, value);
	}

	@Override
	public NodeMatcher toNodeMatcher() {
		// EQUALS builds an exact-name matcher; anything else, including a null op, builds a
		// name-contains matcher.
		if (op == MatcherOperator.EQUALS) {
			return new NodeNameEquals(value);
		} else {
			return new NameContainsMatcher(value);
		}
	}

	@Override
	public List<MatcherOperator> getSupportedOperations() {
		// Both operators are offered, matching the two branches of toNodeMatcher.
		return ImmutableList.of(MatcherOperator.EQUALS, MatcherOperator.CONTAINS);
	}

	@Override
	public CriterionType getType() {
		return CriterionType.NODE_NAME;
	}

}
