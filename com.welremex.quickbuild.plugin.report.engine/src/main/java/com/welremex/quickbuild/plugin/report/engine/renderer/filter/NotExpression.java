/*
 * Negates one wrapped filter expression and renders it as !( ... ). Its priority, columns and
 * per-column lookup all come from the wrapped expression. Column queries treat the wrapped
 * expression as either simple or composite.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.filter;

import com.welremex.quickbuild.plugin.report.engine.ReportHelper;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class NotExpression implements CompositeExpression {

	private static final long serialVersionUID = 1L;

	private final FilterExpression expression;
	
	public NotExpression(FilterExpression expression) {
		this.expression = expression;
	}
	
	@Override
	public int getPriority() {
		return expression.getPriority();
	}
	
	@Override
	public String toExpression() {
		// If the wrapped text is A, this gives !(A); the parentheses keep the negation over the
		// whole of A.
		return new StringBuilder("!(")
			.append(expression.toExpression())
			.append(")")
			.toString();
	}
	
	@Override
	public String[] getColumnNames() {
		if (expression instanceof SimpleExpression) {
			return new String[] {((SimpleExpression)expression).getColumnName()};
		} else {
			return ((CompositeExpression)expression).getColumnNames();
		}
	}
	
	@Override
	public boolean equals(Object other) {
	    if (this == other) {
            return true;
        }
        if (!(other instanceof NotExpression)) {
            return false;
        }
        NotExpression rhs = (NotExpression) other;
        return new EqualsBuilder()
            .append(expression, rhs.expression)
            .isEquals();
	}
	
	@Override
	public int hashCode() {
	    return new HashCodeBuilder().
	    append(expression)
	    .toHashCode();  
	}
	
	@Override
	public String toString() {
		return new StringBuilder("not ")
			.append(expression)
			.toString();
	}

	@Override
	public FilterExpression getExpression(String columnName) {
		// When the column matches, this returns the inner expression without the negation, so
		// callers get the positive test; any other column gives null.
		if (expression instanceof SimpleExpression) {
			SimpleExpression se = (SimpleExpression) expression;
			if (ReportHelper.isEquals(se.getColumnName(), columnName)) {
				return se;
			} 
			return null;
		} else {
			return ((CompositeExpression)expression).getExpression(columnName);
		}
	}
	
	@Override
	public String asBreadcrumb() {
		// Unlike toString, which reads not x, the breadcrumb wraps the inner breadcrumb in
		// parentheses, as not(x).
		return new StringBuilder("not(").append(expression.asBreadcrumb()).append(")").toString();
	}
}
