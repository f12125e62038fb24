/*
 * Case-insensitive substring test on one column, rendered as a JavaScript contains call on the
 * lower-cased column value.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.filter;

import org.apache.commons.lang.StringEscapeUtils;

public class ContainsExpression implements SimpleExpression {

	private static final long serialVersionUID = 1L;

	private final String columnName;
	
	private final String value;
	
	public ContainsExpression(String columnName, String searchStr) {
		this.columnName = columnName;
		
		// The search text is lower-cased once here, so toExpression and asBreadcrumb both show the
		// lowered form; a null search string throws at this point.
		this.value = searchStr.toLowerCase();
	}
	
	@Override
	public String toExpression() {
		StringBuffer sb = new StringBuffer();
		// Example: column title with search Ab gives title.toLowerCase().contains("ab"); escaping
		// keeps a quote or backslash in the search text from ending the string literal early.
		sb.append(columnName)
			.append(".toLowerCase().contains(\"")
			.append(StringEscapeUtils.escapeJavaScript(getValue()))
			.append("\")");
		return sb.toString();
	}

	@Override
	public String getColumnName() {
		return columnName;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public int getPriority() {
		return OrderPriority.LOW.ordinal();
	}

	@Override
	public String asBreadcrumb() {
		return new StringBuilder("contains [").append(value).append("]").toString();
	}
}
