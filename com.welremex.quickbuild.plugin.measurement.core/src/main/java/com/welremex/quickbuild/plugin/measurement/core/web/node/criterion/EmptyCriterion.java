/*
 * Placeholder criterion that is never valid and yields no matcher, no operators and no type.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.node.criterion;

import com.welremex.quickbuild.plugin.alert.engine.nodematcher.NodeMatcher;
import com.welremex.quickbuild.plugin.measurement.core.web.node.morenodematcher.MatcherOperator;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("serial")
public class EmptyCriterion extends SimpleNodeCriterion {

	private static final long serialVersionUID = 1L;

	@Override
	public NodeMatcher toNodeMatcher() {
		// NodeCriteria.toNodeMatcher skips null matchers, so this criterion contributes nothing.
		return null;
	}

	@Override
	public List<MatcherOperator> getSupportedOperations() {
		return Collections.emptyList();
	}

	@Override
	public String getName() {
		return "Empty";
	}

	@Override
	public boolean isValid() {
		return false;
	}

	@Override
	public CriterionType getType() {
		// A null type makes the editor render empty containers instead of operator and value
		// inputs.
		return null;
	}

}
