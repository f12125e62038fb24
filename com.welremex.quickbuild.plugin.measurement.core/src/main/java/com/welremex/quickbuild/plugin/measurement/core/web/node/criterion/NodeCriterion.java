/*
 * Contract for one node filter: it says whether it is valid, which operators it allows, and what
 * its name and type are, and it converts itself to a node matcher.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.node.criterion;

import com.welremex.quickbuild.plugin.alert.engine.nodematcher.NodeMatcher;
import com.welremex.quickbuild.plugin.measurement.core.web.node.morenodematcher.MatcherOperator;

import java.io.Serializable;
import java.util.List;

/**
 * Criterion used to filter nodes, converted into a node matcher.
 */
@SuppressWarnings("serial")
public interface NodeCriterion extends Serializable {

	/**
	 * May return null, as EmptyCriterion does, so callers must check the result.
	 */
	public NodeMatcher toNodeMatcher();

	public boolean isValid();

	public List<MatcherOperator> getSupportedOperations();

	public String getName();
	
	public CriterionType getType();
}
