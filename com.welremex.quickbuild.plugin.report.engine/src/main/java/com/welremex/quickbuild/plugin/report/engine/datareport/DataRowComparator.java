/*
 * Orders data rows by a list of column orders, each ascending or descending, where the first
 * column whose values differ decides the result. Values come from getValue, so unset cells compare
 * as their type's default. The comparison itself is handed to the data type found in the first
 * row's report.
 */
package com.welremex.quickbuild.plugin.report.engine.datareport;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.datastore.Order;

import java.util.Comparator;
import java.util.List;

public class DataRowComparator implements Comparator<DataRow> {
	
	/**
	 * The list constructor replaces this outright and may leave it null; compare treats null the
	 * same as empty.
	 */
	private List<Order> orders = Lists.newArrayList();
	
	public DataRowComparator(List<Order> orders) {
		this.orders = orders;
	}
	
	public DataRowComparator(DataColumn[] columns) {
		this(columns, true);
	}
	
	public DataRowComparator(DataColumn[] columns, boolean asc) {
		for (DataColumn each:columns) {
			orders.add(new Order(each.getColumnName(), asc));
		}
	}
	
	public DataRowComparator(DataColumn column, boolean asc) {
		orders.add(new Order(column.getColumnName(), asc));
	}

	@Override
	public int compare(DataRow row1, DataRow row2) {
		if (row1 == row2) return 0;
		// With no orders every pair compares equal.
		if (orders == null || orders.isEmpty()) return 0;
		
		for (Order each:orders) {
			// Starts at 1 so the null-row branches below have a sign to apply.
			int result = 1;
			int asc = each.isAscending()?1:-1;
			// A null row sorts before a non-null row for ascending and after it for descending.
			if (row1 == null) {
				return -result*asc;
			}
			if (row2 == null) {
				return result*asc;				
			}
			Object value1 = row1.getValue(each.getColumn());
			Object value2 = row2.getValue(each.getColumn());
			result = row1.getReport().getDataType(each.getColumn()).compare(value1, value2);
			if (result!=0) {
				// For example, with a descending order and a type comparison of 1, the result
				// becomes -1.
				return result*asc;
			}
		}
		return 0;
	}
	
	public boolean isEqual(DataRow row1, DataRow row2) {
		return compare(row1, row2) == 0;
	}
}
