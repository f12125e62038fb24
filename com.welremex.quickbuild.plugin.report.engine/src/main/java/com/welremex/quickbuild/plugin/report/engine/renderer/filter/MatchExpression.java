/*
 * Searches for one string across several columns, keeping a case-insensitive contains test per
 * column in the order given. In inclusion mode the tests are joined with ||, so a row passes if
 * any column contains the string. In exclusion mode each test is negated and joined with &&, so no
 * column may contain it. ReportFilter removes from it any columns that simple expressions already
 * cover.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.filter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;

public class MatchExpression implements CompositeExpression {

	private static final long serialVersionUID = 1L;

	private Map<String, ContainsExpression> expressions = new LinkedHashMap<String, ContainsExpression>();
	
	private final MatchMode mode;
	
	private final String op;
	
	private final String value;
	
	public MatchExpression(String[] columnNames, String searchStr, MatchMode mode) {
		// A null or empty column list is rejected, so a new instance has at least one column;
		// removeExpression may later empty it.
		Validate.isTrue(columnNames != null && columnNames.length > 0, "The column names should be defined for match expression");
		
		this.mode = mode;
		this.op = mode == MatchMode.INCLUDE? "||" : "&&";
		this.value = searchStr;
		
		for (String name : columnNames) {
			expressions.put(name, new ContainsExpression(name, searchStr));
		}
	}
		
	@Override
	public String[] getColumnNames() {
		Set<String> names = expressions.keySet();
		return names.toArray(new String[names.size()]);
	}
	
	@Override
	public FilterExpression getExpression(String columnName) {
		return expressions.get(columnName);
	}
	
	public boolean hasColumn(String columnName) {
		if (getExpression(columnName) != null) {
			return true;
		}
		return false;
	}
	
	public void removeExpression(String columnName) {
		expressions.remove(columnName);
	}
	
	public MatchMode getMode() {
		return mode;
	}

	public String getValue() {
		return value;
	}
	
	@Override
	public int getPriority() {
		return OrderPriority.LOW.ordinal();
	}
	
	@Override
	public String toExpression() {
		StringBuffer sb = new StringBuffer();
		int i = 0;
		for (ContainsExpression expression : expressions.values()) {
			if (mode == MatchMode.EXCLUDE) {
				sb.append("!");
			}
			sb.append(expression.toExpression());
			// The operator goes only between entries. Example: columns a and b in exclusion mode
			// give !A&&!B, where A and B are each column's contains text; with no columns left the
			// result is an empty string.
			if (i+1 < expressions.size()) {
				sb.append(op);
			}
			i++;
		}
		return sb.toString();
	}
	
	@Override
	public String toString() {
		if (mode == MatchMode.INCLUDE) {
			return new StringBuilder("contains [").append(value).append("]").toString();
		} else {
			return new StringBuilder("excludes [").append(value).append("]").toString();
		}
	}

	@Override
	public String asBreadcrumb() {
		return toString();
	}
}
