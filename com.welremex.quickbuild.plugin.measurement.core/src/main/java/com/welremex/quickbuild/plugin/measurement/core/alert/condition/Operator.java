package com.welremex.quickbuild.plugin.measurement.core.alert.condition;

/**
 * Applied as "value op threshold"; getOp gives the symbol shown in editors and text.
 */
public enum Operator {
	less_than  ("<"),
	less_equal ("<="),
	equal      ("="),
	greater_than (">"),
	greater_equal(">=")
;

	final String op;

	Operator(String op) {
		this.op = op;
	} 

	public String getOp() {
		return op;
	} 

}
