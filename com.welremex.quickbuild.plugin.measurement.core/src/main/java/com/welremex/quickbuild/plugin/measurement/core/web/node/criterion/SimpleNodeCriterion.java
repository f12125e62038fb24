package com.welremex.quickbuild.plugin.measurement.core.web.node.criterion;

import com.google.common.base.Strings;
import com.welremex.quickbuild.plugin.measurement.core.web.node.morenodematcher.MatcherOperator;

/**
 * A node criterion made of an operator and a text value, e.g. node name contains "linux". It is
 * valid once a value is given and, where the criterion offers operators, one of them is chosen.
 */
public abstract class SimpleNodeCriterion implements NodeCriterion {

	private static final long serialVersionUID = 1L;

	protected MatcherOperator op;
	
	protected String value;

	public SimpleNodeCriterion() {
	}

	public SimpleNodeCriterion(MatcherOperator op, String value) {
		this.op = op;
		this.value = value;
	}

	@Override
	public boolean isValid() {
		if (Strings.isNullOrEmpty(value))
			return false;
		return op != null || getSupportedOperations().isEmpty();
	}

	/**
	 * The display name of the criterion type.
	 */
	@Override
	public String getName() {
		CriterionType type = getType();
		return type == null ? "" : type.toString();
	}

	public MatcherOperator getOp() {
		return op;
	}

	public void setOp(MatcherOperator op) {
		this.op = op;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return getName() + " " + (op == null ? "" : op + " ") + value;
	}

}
