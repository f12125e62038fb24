/*
 * Expression built from other expressions, listing its columns and each column's sub-expression.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.filter;

public interface CompositeExpression extends FilterExpression {
	
	String[] getColumnNames();
	
	FilterExpression getExpression(String columnName);
}
