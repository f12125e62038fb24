/*
 * Comparison operators that node criteria and matchers choose among.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.node.morenodematcher;

public enum MatcherOperator {
	EQUALS,CONTAINS, IN_SUBNET
}
