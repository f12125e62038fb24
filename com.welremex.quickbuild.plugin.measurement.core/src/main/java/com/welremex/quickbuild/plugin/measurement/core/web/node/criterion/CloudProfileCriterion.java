/*
 * Criterion that matches nodes by cloud profile name; the editor offers the names of cached cloud
 * profiles as choices.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.node.criterion;

import com.google.common.collect.ImmutableList;
import com.welremex.quickbuild.plugin.alert.engine.nodematcher.NodeMatcher;
import com.welremex.quickbuild.plugin.measurement.core.web.node.morenodematcher.CloudProfileNameContainsMatcher;
import com.welremex.quickbuild.plugin.measurement.core.web.node.morenodematcher.CloudProfileNameEqualsMatcher;
import com.welremex.quickbuild.plugin.measurement.core.web.node.morenodematcher.MatcherOperator;

import java.util.List;

@SuppressWarnings("serial")
public class CloudProfileCriterion extends SimpleNodeCriterion {

	private static final long serialVersionUID = 1L;

	public CloudProfileCriterion() {
	}

	public CloudProfileCriterion(MatcherOperator op, String value) {
		super(op, value);
	}

	@Override
	public NodeMatcher toNodeMatcher() {
		// EQUALS builds an exact-name matcher; any other operator builds a name-contains matcher
		// from the same value.
		if (op == MatcherOperator.EQUALS) {
			return new CloudProfileNameEqualsMatcher(value);
		}
		return new CloudProfileNameContainsMatcher(value);
	}

	@Override
	public List<MatcherOperator> getSupportedOperations() {
		// Only EQUALS is listed, so the editor's operator dropdown offers that single choice.
		return ImmutableList.of(MatcherOperator.EQUALS);
	}

	@Override
	public CriterionType getType() {
		return CriterionType.CLOUD_PROFILE;
	}

}
