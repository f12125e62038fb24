/*
 * One ORDER BY term: a column and a direction. Example: Order("name", false) renders as "name
 * desc".
 */
package com.welremex.quickbuild.plugin.report.engine.datastore;

import java.io.Serializable;

/**
 * Define the order of database query
 * 
 * 
 */
public class Order implements Serializable {
	private static final long serialVersionUID = 1L;

	final String column;

	final boolean ascending;

	public Order(String column, boolean ascending) {
		this.column = column;
		this.ascending = ascending;
	}

	public String toSqlString() {
		return column + " " + (ascending ? "asc" : "desc");
	}

	public String getColumn() {
		return column;
	}

	public boolean isAscending() {
		return ascending;
	}
}
