/*
 * Joins two filters with one connective. Each side's SQL is wrapped in its own parentheses, and
 * the parameters and columns list lhs's entries before rhs's, the same order in which the two
 * sides appear in the SQL. The breadcrumb and toString join the two sides the same way but without
 * parentheses.
 */
package com.welremex.quickbuild.plugin.report.engine.datastore.filter;

import com.google.common.base.Objects;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

/**
 * 
 * Logic expression is composed with two {@link Filter} and a
 * {@link Connective}.
 * 
 */
public class LogicExpression implements Filter {

	private static final long serialVersionUID = 1L;

	private final Filter lhs;

	private final Filter rhs;

	private Connective connective;

	public LogicExpression(Filter lhs, Connective c, Filter rhs) {
		this.lhs = lhs;
		this.rhs = rhs;
		this.connective = c;
	}

	public String toSqlString() {
		StringBuffer sb = new StringBuffer();

		// For sides rendering X and Y joined by OR, the result is "(X) OR (Y)". The parentheses
		// keep each side's own AND or OR from mixing with this connective.
		sb.append("(").append(lhs.toSqlString()).append(")").append(" ").append(connective).append(" ").append("(")
				.append(rhs.toSqlString()).append(")");

		return sb.toString();
	}

	public Object[] getParams() {
		List<Object> result = Lists.newArrayList();
		result.addAll(Arrays.asList(lhs.getParams()));
		result.addAll(Arrays.asList(rhs.getParams()));
		// lhs's parameters come before rhs's, which matches the order of the two sides in
		// toSqlString.
		return Iterables.toArray(result, Object.class);
	}

	public String[] getColumns() {
		List<String> list = Lists.newArrayList();
		list.addAll(Arrays.asList(lhs.getColumns()));
		list.addAll(Arrays.asList(rhs.getColumns()));
		return Iterables.toArray(list, String.class);
	}

	public String toBreadcrumb() {
		StringBuffer sb = new StringBuffer();
		sb.append(lhs.toBreadcrumb()).append(" ").append(connective).append(" ").append(rhs.toBreadcrumb());
		return sb.toString();
	}

	public FilterPriority getPriority() {
		// The priority is always LOW, whatever the priorities of the two sides.
		return FilterPriority.LOW;
	}

	public boolean equals(Object other) {
		if (other == null || !(other instanceof LogicExpression))
			return false;
		LogicExpression r = (LogicExpression) other;
		// Equality depends on order, so swapping lhs and rhs gives an expression that is not
		// equal.
		return Objects.equal(lhs, r.lhs) && Objects.equal(connective, r.connective) && Objects.equal(rhs, r.rhs);
	}

	public int hashcode() {
		return Objects.hashCode(lhs, connective, rhs);
	}

	@Override
	public int hashCode() {
		// hashCode delegates to hashcode, so the hash uses the same three fields that equals
		// compares.
		return hashcode();
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(lhs).append(" ").append(connective).append(" ").append(rhs);
		return sb.toString();
	}

}
