/*
 * Builds one SQL statement and its bind arguments in a fluent style. A static factory fixes the
 * command and, except for query(), the single target table; chained calls then collect columns,
 * filters, ordering and values. toSqlString renders the text and getParams returns the arguments
 * for its '?' marks, in the order the renderer emits them: stored values in key order, then filter
 * parameters in the order filters were added. Only filters and values yield placeholders; table,
 * column, join and ON text goes into the SQL as given.
 */
package com.welremex.quickbuild.plugin.report.engine.datastore;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Filter;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Restrictions;
import com.welremex.quickbuild.plugin.report.engine.util.CaseInsensitiveMap;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SqlBuilder {
	
	enum SqlCommand {
		SELECT, UPDATE, INSERT, MERGE, DELETE
	}
	
	SqlCommand command;
	List<String> selectColumns = Lists.newArrayList();
	List<String> tables = Lists.newArrayList();
	List<String> groupByColumns = Lists.newArrayList();
	List<Order> orders = Lists.newArrayList();
	/**
	 * Zero, the default, and negative values leave TOP, LIMIT and OFFSET out of the SELECT.
	 */
	int top = 0;
	boolean distinct = false;
	int limit = 0;
	int offset = 0;
	List<Filter> filters = Lists.newArrayList();
	/**
	 * Keys are matched case-insensitively over insertion order, so putting 'Name' after 'NAME'
	 * leaves one entry, and the key order fixes both the column list and the argument order.
	 */
	Map<String, Object> values = CaseInsensitiveMap.create(new LinkedHashMap<String, Object>());	// column name => data
	
	String leftJoin;
	String outerJoin;
	String on;
	
	SqlBuilder() {
		
	}
	
	/**
	 * No table is set here; callers add one with from().
	 */
	public static SqlBuilder query() {
		SqlBuilder query = new SqlBuilder();
		query.command = SqlCommand.SELECT;
		return query;
	}

	
	public static SqlBuilder insert(String table) {
		SqlBuilder query = new SqlBuilder();
		query.command = SqlCommand.INSERT;
		query.tables.add(table);
		return query;
	}
	
	public static SqlBuilder merge(String table) {
		SqlBuilder query = new SqlBuilder();
		query.command = SqlCommand.MERGE;
		query.tables.add(table);
		return query;
	}
	
	public static SqlBuilder update(String table) {
		SqlBuilder query = new SqlBuilder();
		query.command = SqlCommand.UPDATE;
		query.tables.add(table);
		return query;
	}
	
	public static SqlBuilder deleteFrom(String table) {
		SqlBuilder query = new SqlBuilder();
		query.command = SqlCommand.DELETE;
		query.tables.add(table);
		return query;
	}
	
	public SqlBuilder select(String... columnNames) {
		selectColumns.addAll(Arrays.asList(columnNames));
		return this;
	}
	
	public SqlBuilder top(int count) {
		this.top = count;
		return this;
	}
	
	public SqlBuilder distinct(boolean value) {
		this.distinct = value;
		return this;
	}
	
	public SqlBuilder from(String... tableNames) {
		tables.addAll(Arrays.asList(tableNames));
		return this;
	}
	
	/**
	 * Only one LEFT JOIN table and one ON condition are kept; a later call replaces the earlier
	 * one.
	 */
	public SqlBuilder leftJoin(String table) {
		this.leftJoin = table;
		return this;
	}
	
	public SqlBuilder on(String on) {
		this.on = on;
		return this;
	}
	
	
	
	/**
	 * Null or empty text is ignored; otherwise it becomes a filter that is ANDed with the rest.
	 */
	public SqlBuilder where(String sql) {
		if (!Strings.isNullOrEmpty(sql))
			filters.add(Restrictions.directSql(sql));
		return this;
	}
	
	/**
	 * Null entries are skipped, and filters build up across calls rather than replacing each
	 * other.
	 */
	public SqlBuilder where(List<? extends Filter> filterList) {
		if (filterList == null || filterList.isEmpty()) 
			return this;
		for (Filter each: filterList) {
			if (each != null)
				filters.add(each);
		}
		return this;
	}
	
	public SqlBuilder where(Filter... filterArray) {
		if (filterArray == null || filterArray.length == 0)
			return this;
		return where(Lists.newArrayList(filterArray));
	}
	
	public SqlBuilder groupby(String... columnNames) {
		groupByColumns.addAll(Arrays.asList(columnNames));
		return this;
	}
	
	public SqlBuilder orderby(Order... orders) {
		this.orders.addAll(Arrays.asList(orders));
		return this;
	}
	

	
	public SqlBuilder orderby(List<Order> orders) {
		return orderby(Iterables.toArray(orders, Order.class));
	}
	
	public SqlBuilder limit(int limits) {
		this.limit = limits;
		return this;
		
	}

	public SqlBuilder offset(int offsets) {
		this.offset = offsets;
		return this;
	}
	
	/**
	 * checkArgument throws IllegalArgumentException when the lengths differ, before any pair is
	 * stored; columns[i] is paired with values[i].
	 */
	public SqlBuilder values(String[] columns, Object[] values) {
		Preconditions.checkArgument(columns.length==values.length);
		for (int i=0; i<columns.length; i++) {
			this.values.put(columns[i], values[i]);
		}
		return this;
	}
		
	public SqlBuilder clearOrderBy() {
		this.orders.clear();
		return this;
	}
	
	public SqlBuilder clearGroupBy() {
		this.groupByColumns.clear();
		return this;
	}
	
	public SqlBuilder clearFilters() {
		this.filters.clear();
		return this;
	}
	
	static String join(List<String> list) {
		return Joiner.on(',').skipNulls().join(list);
	}

	/**
	 * Filters whose SQL is null or empty are dropped, and if none remain no WHERE is added. Two
	 * filters rendering 'A=?' and 'B=?' give ' WHERE A=? AND B=?'.
	 */
	String getWhere() {
		if (filters.isEmpty())
			return "";
		else {
			List<String> list = Lists.newArrayList();
			for (Filter each: filters) {
				String sql = each.toSqlString();
				if (!Strings.isNullOrEmpty(sql)) {
					list.add(each.toSqlString());
				}
			}
			String where = Joiner.on(" AND ").skipNulls().join(list);
			if (Strings.isNullOrEmpty(where))
				return "";
			return 	new StringBuffer(" WHERE ")
					.append(where)
				.toString();
		}
	}
		
	/**
	 * Appends each filter's parameters in filter order, the same order getWhere joins their SQL.
	 */
	List<Object> getWhereParams() {
		if (filters.isEmpty())
			return Collections.emptyList();
		else {
			List<Object> params = Lists.newArrayList();
			for (Filter each: filters) {
				params.addAll(Arrays.asList(each.getParams()));
			}
			return params;
		}
	}
		
	/**
	 * Clauses come in a fixed order: TOP, DISTINCT, columns, FROM, LEFT JOIN, ON, WHERE, GROUP BY,
	 * ORDER BY, LIMIT, OFFSET. For example, select("A","B").from("T").limit(10) gives 'SELECT A,B
	 * FROM T LIMIT 10'.
	 */
	String toSelect() {
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT ");
		if (top > 0) 
			sb.append(" TOP ").append(top);
		if (distinct) 
			sb.append(" DISTINCT ");
		sb.append(join(selectColumns))		
			.append(" FROM ")
			.append(join(tables));
		if (!Strings.isNullOrEmpty(leftJoin)) 
			sb.append(" LEFT JOIN ").append(leftJoin);
		if (!Strings.isNullOrEmpty(on)) 
			sb.append(" ON ").append(on);
		sb.append(getWhere());
		if (groupByColumns.size() > 0) 
			sb.append(" GROUP BY ").append(join(groupByColumns));

		if (orders.size() > 0) {
			sb.append(" ORDER BY ");
			// Each order renders itself, and the results are separated by ", ".
			for (int i=0; i<orders.size(); i++) {
				sb.append(orders.get(i).toSqlString());
				if (i+1<orders.size()) sb.append(", ");
			}
		}
		if (limit > 0) 
			sb.append(" LIMIT ").append(limit);
		if (offset > 0) 
			sb.append(" OFFSET ").append(offset);
		return sb.toString();
	}
	
	/**
	 * Uses only the first table. Keys A and B on table T give 'UPDATE T SET A= ?, B= ?', followed
	 * by any WHERE clause.
	 */
	String toUpdate() {
		StringBuffer sb = new StringBuffer();
		sb.append("UPDATE ")
			.append(tables.get(0))
			.append(" SET ");
		int i=0;
		for (String each: values.keySet()) {
			sb.append(each).append("= ?");
			if (i+1 < values.size()) {
				sb.append(", ");
			}
			i++;
		}
		sb.append(getWhere());
		return sb.toString();
	}
	
	/**
	 * Filters are ignored here. Keys A and B on table T give 'INSERT INTO T(A, B) VALUES (?, ?)'.
	 */
	String toInsert() {
		StringBuffer sb = new StringBuffer();
		sb.append("INSERT INTO ")
			.append(tables.get(0));
		int i=0;
		sb.append("(");
		for (String each: values.keySet()) {
			sb.append(each);
			if (i+1 < values.size()) {
				sb.append(", ");
			}
			i++;
		}
		sb.append(") VALUES (");
		for (i=0; i<values.size(); i++) {
			sb.append("?");
			if (i+1 < values.size()) {
				sb.append(", ");
			}
		}
		sb.append(")");
		return sb.toString();
	}
	
	/**
	 * Same shape as toInsert, but with no spaces after commas and with rows always matched on the
	 * ID column. Keys ID and NAME on table T give 'MERGE INTO T(ID,NAME) KEY(ID) VALUES(?,?)'.
	 */
	String toMerge() {
		StringBuffer sb = new StringBuffer();
		sb.append("MERGE INTO ")
			.append(tables.get(0));
		int i=0;
		sb.append("(");
		for (String each: values.keySet()) {
			sb.append(each);
			if (i+1 < values.size()) {
				sb.append(",");
			}
			i++;
		}
		sb.append(") ");
		sb.append("KEY(ID) ");		// HardCode
		sb.append("VALUES(");
		for (i=0; i<values.size(); i++) {
			sb.append("?");
			if (i+1 < values.size()) {
				sb.append(",");
			}
		}
		sb.append(")");
		return sb.toString();
	}
	
	/**
	 * With no filter the statement has no WHERE and so removes every row of the table.
	 */
	String toDelete() {
		StringBuffer sb = new StringBuffer();
		sb.append("DELETE FROM ").append(tables.get(0));
		sb.append(getWhere());
		return sb.toString();
	}
	
	public Object[] getParams() {
		List<Object> params = Lists.newArrayList();
		// For UPDATE, the SET values come first and the WHERE parameters follow, matching the
		// placeholder order in toUpdate. MERGE binds its values in the same order as INSERT.
		switch(command) {
		case SELECT:
		case DELETE:
			// SELECT and DELETE bind only filter parameters.
			params = getWhereParams();
			break;
		case UPDATE:
			params.addAll(values.values());
			params.addAll(getWhereParams());
			break;
		case INSERT:
		case MERGE:
			params.addAll(values.values());
			break;
		default:
			break;
		}
		return Iterables.toArray(params, Object.class);
	}
	
	/**
	 * A builder made with the package-private constructor and no setCommand has a null command, so
	 * this switch throws NullPointerException before reaching the default branch.
	 */
	public String toSqlString() {
		switch(command) {
		case SELECT:
			return toSelect();
		case DELETE:
			return toDelete();
		case UPDATE:
			return toUpdate();
		case INSERT:
			return toInsert();
		case MERGE:
			return toMerge();	
		default:
			throw new IllegalArgumentException("Unknonw command " + command);
		}
	}
	
	public SqlCommand getCommand() {
		return command;
	}
	
	public void setCommand(SqlCommand command) {
		this.command = command;
	}

	/**
	 * Getters return the live lists, so changes made through them change the SQL that is built.
	 */
	public List<String> getSelectColumns() {
		return selectColumns;
	}

	public void setSelectColumns(List<String> selectColumns) {
		this.selectColumns = selectColumns;
	}

	public List<String> getTables() {
		return tables;
	}

	public void setTables(List<String> tables) {
		this.tables = tables;
	}

	public List<String> getGroupByColumns() {
		return groupByColumns;
	}

	public void setGroupByColumns(List<String> groupByColumns) {
		this.groupByColumns = groupByColumns;
	}

	public List<Order> getOrders() {
		return orders;
	}

	public void setOrders(List<Order> orders) {
		this.orders = orders;
	}

	public int getTop() {
		return top;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public boolean isDistinct() {
		return distinct;
	}

	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public List<Filter> getFilters() {
		return filters;
	}

	public void setFilters(List<Filter> filters) {
		this.filters = filters;
	}

	public Map<String, Object> getValues() {
		return values;
	}

	public void setValues(Map<String, Object> values) {
		this.values = values;
	}
	
	
}
