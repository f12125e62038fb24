/*
 * Joins two filter expressions with a binary operator such as && or ||, forming a tree. The
 * JavaScript form wraps each side and the whole in parentheses, so nested operators keep their
 * grouping. toString and asBreadcrumb give the same shape in readable form, built from each side's
 * own text. Equality and hash use both sides and the operator.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.filter;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class LogicalExpression implements CompositeExpression {

	private static final long serialVersionUID = 1L;

	private final FilterExpression lhs;
	private final FilterExpression rhs;
	private final String op;
	
	public LogicalExpression(FilterExpression lhs, FilterExpression rhs, String op) {
		this.lhs = lhs;
		this.rhs = rhs;
		// The operator is pasted into the expression text unchanged, so it must be valid
		// JavaScript; Restrictions passes && or ||.
		this.op = op;
	}

	@Override
	public int getPriority() {
		return OrderPriority.VERY_LOW.ordinal();
	}

	@Override
	public FilterExpression getExpression(String columnName) {
		throw new UnsupportedOperationException("Not implemented yet.");
	}
	
	public void removeExpression(String columnName) {
		throw new UnsupportedOperationException("Not implemented yet.");
	}
	
	@Override
	public String[] getColumnNames() {
		throw new UnsupportedOperationException("Not implemented yet.");
	}
	
	@Override
	public String toExpression() {
		StringBuffer sb = new StringBuffer();
		// If lhs renders A and rhs renders B with op ||, the result is ((A)||(B)); the outer pair
		// keeps it whole when nested inside another expression.
		sb.append("((").append(lhs.toExpression()).append(')')
			.append(op)
			.append('(').append(rhs.toExpression()).append("))");
		return sb.toString();
	}
	
	public FilterExpression getLhs() {
		return lhs;
	}

	public FilterExpression getRhs() {
		return rhs;
	}

	public String getOp() {
		return op;
	}
	
	@Override
	public boolean equals(Object other) {
	    if (this == other) {
            return true;
        }
        if (!(other instanceof LogicalExpression)) {
            return false;
        }
        
        // Sides compare with their own equals and in order, so a and b is not equal to b and a.
        LogicalExpression le = (LogicalExpression) other;
        return new EqualsBuilder()
        	.append(lhs, le.lhs)
        	.append(rhs, le.rhs)
        	.append(op, le.op)
            .isEquals();
	}
	
	@Override
	public int hashCode() {
	    return new HashCodeBuilder().
	    	append(lhs)
	    	.append(rhs)
	    	.append(op)
	    	.toHashCode();  
	}
	
	@Override
	public String toString() {
		return new StringBuilder(lhs.toString())
			.append(' ')
			.append(getOp())
			.append(' ')
			.append(rhs.toString())
			.toString();
	}

	@Override
	public String asBreadcrumb() {
		return new StringBuilder(lhs.asBreadcrumb())
			.append(' ')
			.append(getOp())
			.append(' ')
			.append(rhs.asBreadcrumb())
			.toString();
	}
}
