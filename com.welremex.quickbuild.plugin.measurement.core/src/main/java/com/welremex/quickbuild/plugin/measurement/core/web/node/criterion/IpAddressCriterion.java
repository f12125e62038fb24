/*
 * Criterion that matches nodes by IP address, accepting every MatcherOperator constant and handing
 * both value and operator to IpMatcher, which does the comparison.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.node.criterion;

import com.google.common.collect.ImmutableList;
import com.welremex.quickbuild.plugin.alert.engine.nodematcher.NodeMatcher;
import com.welremex.quickbuild.plugin.measurement.core.web.node.morenodematcher.IpMatcher;
import com.welremex.quickbuild.plugin.measurement.core.web.node.morenodematcher.MatcherOperator;

import java.util.List;

@SuppressWarnings("serial")
public class IpAddressCriterion extends SimpleNodeCriterion {

	private static final long serialVersionUID = 1L;

	public IpAddressCriterion() {
	}

	public IpAddressCriterion(MatcherOperator op, String value) {
		super(op, value);
	}

	@Override
	public NodeMatcher toNodeMatcher() {
		return new IpMatcher(value, op);
	}

	@Override
	public List<MatcherOperator> getSupportedOperations() {
		// Copies all enum constants in declaration order, so a new MatcherOperator constant shows
		// up here without changes.
		return ImmutableList.copyOf(MatcherOperator.values());
	}

	@Override
	public CriterionType getType() {
		return CriterionType.IP;
	}

}
