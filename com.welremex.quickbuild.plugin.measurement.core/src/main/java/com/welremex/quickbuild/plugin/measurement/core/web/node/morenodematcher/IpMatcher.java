/*
 * Matches a grid node by comparing its IP text with a pattern under the chosen operator: exact
 * equality, substring, or subnet range.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.node.morenodematcher;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.plugin.alert.engine.nodematcher.NodeMatcher;

import org.apache.commons.net.util.SubnetUtils;

public class IpMatcher implements NodeMatcher {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Nodes built with the no-argument constructor compare by exact equality.
	 */
	private MatcherOperator op = MatcherOperator.EQUALS;
	
	private String pattern;

	public IpMatcher() {
	}
	
	public IpMatcher(String pattern, MatcherOperator op) {
		this.pattern = pattern;
		this.op = op;
	}
	
	public MatcherOperator getOp() {
		return op;
	}

	public void setOp(MatcherOperator op) {
		this.op = op;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public String getName() {
		return "Ip Matcher";
	}

	@Override
	public String toHtml() {
		return toString();
	}

	@Override
	public boolean matches(GridNode node) {
		if (op == MatcherOperator.EQUALS) {
			// Exact text comparison that accepts null on either side.
			return Objects.equal(pattern, node.getIp());
		} else if (op == MatcherOperator.CONTAINS) {
			return node.getIp().contains(pattern);
		} else if (op == MatcherOperator.IN_SUBNET) {
		    SubnetUtils utils = new SubnetUtils(pattern);
		    utils.setInclusiveHostCount(true);
			return utils.getInfo().isInRange(node.getIp());
		} else {
			// Any other operator matches no node.
			return false;
		}
	}

    @Override
    public String toString() {
    	return new StringBuilder("Ip ").append(op.name().toLowerCase()).append(" ").append(pattern).toString();
    }

	@Override
	public boolean isValid() {
		// Only the pattern's presence is checked, not whether it suits the operator.
		return !Strings.isNullOrEmpty(pattern);
	}
}
