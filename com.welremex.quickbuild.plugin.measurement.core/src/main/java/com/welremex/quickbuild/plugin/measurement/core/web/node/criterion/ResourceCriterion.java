/*
 * Filters grid nodes by resource: it turns its stored value into a HasResourceMatcher, offers
 * EQUALS as its only operator and reports the RESOURCE type.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.node.criterion;

import com.welremex.quickbuild.plugin.alert.engine.nodematcher.HasResourceMatcher;
import com.welremex.quickbuild.plugin.alert.engine.nodematcher.NodeMatcher;
import com.welremex.quickbuild.plugin.measurement.core.web.node.morenodematcher.MatcherOperator;

import java.util.Collections;
import java.util.List;

public class ResourceCriterion extends SimpleNodeCriterion {

	private static final long serialVersionUID = 1L;

	public ResourceCriterion() {
	}

	public ResourceCriterion(MatcherOperator op, String value) {
		super(op, value);
	}

	@Override
	public NodeMatcher toNodeMatcher() {
		// Only the value reaches the matcher, since EQUALS is the one operator this criterion
		// offers.
		return new HasResourceMatcher(value);
	}

	@Override
	public List<MatcherOperator> getSupportedOperations() {
		// The returned list is immutable and holds one entry.
		return Collections.singletonList(MatcherOperator.EQUALS);
	}

	@Override
	public CriterionType getType() {
		return CriterionType.RESOURCE;
	}

}
