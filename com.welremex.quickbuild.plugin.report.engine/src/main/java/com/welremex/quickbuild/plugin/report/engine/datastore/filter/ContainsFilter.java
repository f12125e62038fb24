/*
 * Matches a row when any one of several columns is like a single pattern. The constructor splits
 * the names with ReportUtils.splitCsv and builds one like filter per column, storing them in a map
 * keyed by column name in insertion order. toSqlString joins the filters' SQL with OR, and
 * getParams reads their values in the same order, so each fragment lines up with its parameter.
 * remove keeps the column list and the map in step.
 */
package com.welremex.quickbuild.plugin.report.engine.datastore.filter;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 
 * Contains filter will match those rows which has any columns (specified in
 * column names) match the pattern.
 * 
 */
public class ContainsFilter implements Filter {

	private static final long serialVersionUID = 1L;

	private final List<String> columnNames = Lists.newArrayList();

	/**
	 * A linked map keeps insertion order, so the SQL fragments and the parameters come out in the
	 * same column order.
	 */
	private Map<String, Filter> likes = Maps.newLinkedHashMap();

	private final String pattern;

	public ContainsFilter(String names, String pattern) {
		columnNames.addAll(Arrays.asList(ReportUtils.splitCsv(names)));
		this.pattern = pattern;
		for (String each : columnNames) {
			likes.put(each, Restrictions.like(each, pattern));
		}
	}

	public ContainsFilter(ContainsFilter other) {
		this.columnNames.addAll(other.columnNames);
		this.pattern = other.pattern;
		// putAll copies only references, so the copy shares the same like filter objects with
		// other.
		this.likes.putAll(other.likes);
	}

	public void remove(String columnName) {
		// The column is removed from both the list and the map, so size, getColumns, the SQL and
		// the parameters stay consistent.
		columnNames.remove(columnName);
		likes.remove(columnName);
	}

	public int size() {
		return columnNames.size();
	}

	public boolean isEmpty() {
		return columnNames.isEmpty();
	}

	public boolean isValid() {
		// A null or empty pattern makes the filter invalid even when columns are present.
		return !isEmpty() && !Strings.isNullOrEmpty(pattern);
	}

	public String toSqlString() {
		StringBuffer sb = new StringBuffer();
		int i = 0;
		if (likes.size() > 1)
			sb.append("(");
		for (Filter each : likes.values()) {
			sb.append(each.toSqlString());
			// OR goes only between fragments. Columns a and b render as "(A OR B)", where A and B
			// are the SQL of the two like filters. A single column gets no parentheses.
			if (i < likes.size() - 1) {
				sb.append(" ").append(Connective.OR).append(" ");
			}
			i++;
		}
		if (likes.size() > 1)
			sb.append(")");
		return sb.toString();
	}

	public Object[] getParams() {
		String[] values = new String[likes.size()];
		int i = 0;

		for (Filter each : likes.values()) {
			// Each like filter is read as a SearchCriterion, and its actual value is cast to
			// String.
			values[i++] = (String) ((SearchCriterion) each).getActualValue();
		}
		return values;
	}

	public String getPattern() {
		return pattern;
	}

	public String[] getColumns() {
		return Iterables.toArray(columnNames, String.class);
	}

	public String toBreadcrumb() {
		return "containing [" + pattern + "]";
	}

	public FilterPriority getPriority() {
		return FilterPriority.LOW;
	}

	public boolean equals(Object other) {
		if (other == null || !(other instanceof ContainsFilter))
			return false;
		ContainsFilter rhs = (ContainsFilter) other;
		if (!Objects.equal(this.pattern, rhs.pattern))
			return false;
		if (this.columnNames.size() != rhs.columnNames.size())
			return false;
		// Equal filters need the same pattern and the same number of columns, and all of this
		// filter's columns must appear in the other, so column order is ignored.
		return rhs.columnNames.containsAll(this.columnNames);
	}

	public int hashcode() {
		return Objects.hashCode(pattern, columnNames);
	}

	@Override
	public int hashCode() {
		// The hash uses only the pattern and the column count, so filters that differ only in
		// column order hash the same, as equals requires.
		return Objects.hashCode(pattern, columnNames.size());
	}

	public String toString() {
		return Joiner.on(", ").join(columnNames) + " containing [" + pattern + "]";
	}

}
