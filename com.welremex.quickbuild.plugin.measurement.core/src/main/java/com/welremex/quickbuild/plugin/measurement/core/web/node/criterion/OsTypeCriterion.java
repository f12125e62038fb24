/*
 * Criterion that matches nodes by operating system type, offering only EQUALS.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.node.criterion;

import com.welremex.quickbuild.plugin.alert.engine.nodematcher.NodeMatcher;
import com.welremex.quickbuild.plugin.alert.engine.util.OsTypeMatcher;
import com.welremex.quickbuild.plugin.measurement.core.web.node.morenodematcher.MatcherOperator;
import com.welremex.quickbuild.util.OsType;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("serial")
public class OsTypeCriterion extends SimpleNodeCriterion {

	private static final long serialVersionUID = 1L;

	public OsTypeCriterion() {
	}
	
	public OsTypeCriterion(MatcherOperator op, String value) {
		super(op, value);
	}

	@Override
	public NodeMatcher toNodeMatcher() {
		// The value must be an OsType constant name, as the editor's OS dropdown supplies; any
		// other string makes valueOf throw IllegalArgumentException, and a null value throws
		// NullPointerException.
		return new OsTypeMatcher(OsType.valueOf(value));
	}

	@Override
	public List<MatcherOperator> getSupportedOperations() {
		return Collections.singletonList(MatcherOperator.EQUALS);
	}

	@Override
	public CriterionType getType() {
		return CriterionType.OSTYPE;
	}

}
