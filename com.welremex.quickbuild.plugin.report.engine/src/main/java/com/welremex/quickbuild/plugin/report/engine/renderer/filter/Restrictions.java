/*
 * Static factories for filter expressions. The comparisons produce a DefaultSimpleExpression with
 * the given operator, and not, and and or wrap their arguments. match produces a single-column,
 * case-insensitive contains test.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.filter;

public class Restrictions {

	public static FilterExpression idEqual(long id) {
		return new DefaultSimpleExpression("id", id, "==");
	}
	
	public static FilterExpression eq(String columnName, Object value) {
		return new DefaultSimpleExpression(columnName, value, "==");
	}
	
	public static FilterExpression gt(String columnName, Object value) {
		return new DefaultSimpleExpression(columnName, value, ">");
	}
	
	public static FilterExpression lt(String columnName, Object value) {
		return new DefaultSimpleExpression(columnName, value, "<");
	}
	
	public static FilterExpression not(FilterExpression expression) {
		return new NotExpression(expression);
	}
	
	public static FilterExpression and(FilterExpression lhs, FilterExpression rhs) {
		return new LogicalExpression(lhs, rhs, "&&");
	}
	
	public static FilterExpression or(FilterExpression lhs, FilterExpression rhs) {
		return new LogicalExpression(lhs, rhs, "||");
	}
	
	/**
	 * Unlike MatchExpression, this tests one column and has no exclusion mode.
	 */
	public static FilterExpression match(String columnName, String searchStr) {
		return new ContainsExpression(columnName, searchStr);
	}
}
