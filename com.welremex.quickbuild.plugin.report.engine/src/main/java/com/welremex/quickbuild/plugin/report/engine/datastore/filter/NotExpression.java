/*
 * Negates a wrapped filter. Its SQL becomes "not (...)" around the original SQL and its breadcrumb
 * reads "excluding (...)". Parameters, columns and priority pass through unchanged, so the
 * parameter order still matches the wrapped SQL.
 */
package com.welremex.quickbuild.plugin.report.engine.datastore.filter;

import com.google.common.base.Objects;

/**
 * NotExpression is just opposite of Filter.
 */
public class NotExpression implements Filter {

	private static final long serialVersionUID = 1L;
	private final Filter original;

	public NotExpression(Filter original) {
		this.original = original;
	}

	public String toSqlString() {
		return "not (" + original.toSqlString() + ")";
	}

	public Object[] getParams() {
		return original.getParams();
	}

	public String[] getColumns() {
		return original.getColumns();
	}

	public String toBreadcrumb() {
		return "excluding (" + original.toBreadcrumb() + ")";
	}

	public FilterPriority getPriority() {
		return original.getPriority();
	}

	public boolean equals(Object other) {
		if (other == null || !(other instanceof NotExpression))
			return false;
		NotExpression rhs = (NotExpression) other;
		return Objects.equal(this.original, rhs.original);
	}

	public int hashcode() {
		return Objects.hashCode(original);
	}

	@Override
	public int hashCode() {
		// The hash, like equals, depends only on the wrapped filter.
		return hashcode();
	}

	public String toString() {
		return "not (" + original.toString() + ")";
	}

}
