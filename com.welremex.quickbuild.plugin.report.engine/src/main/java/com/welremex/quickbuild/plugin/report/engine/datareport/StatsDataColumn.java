/*
 * Column of a stats report that carries an expression for computing its new value and an ignore
 * flag, annotated with the aliases value and ignore.
 */
package com.welremex.quickbuild.plugin.report.engine.datareport;

import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.DataType;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class StatsDataColumn extends DataColumn {

	private static final long serialVersionUID = 1L;
	@Alias(name = "value")
	private String valueExpression;
	@Alias(name = "ignore")
	private boolean ignore;

	public StatsDataColumn() {
	}

	/**
	 * Constructor for key columns; it leaves the value expression null.
	 */
	public StatsDataColumn(String columnName, DataType dataType, boolean isKey) {
		super(columnName, dataType, isKey);
	}

	public StatsDataColumn(String columnName, DataType dataType, String valueExpression) {
		super(columnName, dataType);
		this.valueExpression = valueExpression;
	}

	public String getValueExpression() {
		return valueExpression;
	}

	public void setValueExpression(String valueExpression) {
		this.valueExpression = valueExpression;
	}

	public boolean isIgnore() {
		return ignore;
	}

	public void setIgnore(boolean ignore) {
		this.ignore = ignore;
	}

	@Override
	public boolean equals(Object other) {
		// Columns that are equal as DataColumns still differ if their expressions differ. The
		// ignore flag takes no part in either equality or the hash.
		if (!super.equals(other)) {
			return false;
		}

		StatsDataColumn rhs = (StatsDataColumn) other;
		return new EqualsBuilder().append(valueExpression, rhs.valueExpression).isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder(7, 31).appendSuper(super.hashCode()).append(valueExpression).toHashCode();
	}

	@Override
	public String getType() {
		return "STATS";
	}

}
