/*
 * Holds an ordered list of search criteria and renders it as one SQL condition, a parameter array
 * and a readable text. toSqlString and getParams walk the list in the same order and both skip
 * criteria that are not valid, so the n-th parameter belongs to the n-th rendered criterion. Each
 * criterion carries the connective that joins it to the next one. Criteria can be edited through
 * the live list returned by getCriterions, or the whole list can be replaced.
 */
package com.welremex.quickbuild.plugin.report.engine.datastore.filter;

import com.google.common.base.Objects;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;

/**
 * 
 * Composite Filter is made of several {@link SearchCriterion}, each joined to
 * the next one by its own {@link Connective}.
 * 
 */
public class CompositeFilter implements Filter {

	private static final long serialVersionUID = 1L;

	private List<SearchCriterion> criterions = Lists.newArrayList();

	public CompositeFilter() {
	}

	public CompositeFilter(List<SearchCriterion> criterions) {
		if (criterions != null) {
			// The list is copied, so later changes to the caller's list do not reach this filter;
			// a null list leaves the filter empty.
			this.criterions = Lists.newArrayList(criterions);
		}
	}

	public CompositeFilter(CompositeFilter other) {
		if (other != null && !other.isEmpty()) {
			for (SearchCriterion each : other.criterions) {
				// Each criterion is taken through its own clone() rather than by sharing the other
				// filter's list; a null or empty source gives an empty filter.
				criterions.add(each.clone());
			}
		}
	}

	public int size() {
		return criterions.size();
	}

	public void clear() {
		criterions.clear();
	}

	public boolean isEmpty() {
		return criterions.isEmpty();
	}

	public boolean isValid() {
		return !isEmpty();
	}

	public void remove(String columnName) {
		Iterator<SearchCriterion> it = criterions.iterator();
		while (it.hasNext()) {
			SearchCriterion each = it.next();
			// Column names match case-insensitively, so removing "Name" also drops criteria on
			// "name". Removal goes through the iterator, so the list can shrink while it is being
			// walked.
			if (each.getColumnName().equalsIgnoreCase(columnName))
				it.remove();
		}
	}

	public String toSqlString() {
		StringBuffer sb = new StringBuffer();
		int i = 0;
		SearchCriterion prev = null;
		// Whether parentheses are added depends on the total number of criteria, including those
		// that are not valid.
		if (criterions.size() > 1)
			sb.append("(");
		for (SearchCriterion each : criterions) {

			if (each.isValid()) {
				// The connective comes from the previous valid criterion. For example, A (AND), B
				// (OR), C renders as "(A AND B OR C)". An invalid criterion is skipped together
				// with its connective.
				if (i > 0)
					sb.append(" ").append(prev.getConnective()).append(" ");
				sb.append(each.toSqlString());
				prev = each;
				i++;
			}
		}
		if (criterions.size() > 1)
			sb.append(")");
		return sb.toString();
	}

	public Object[] getParams() {
		List<Object> list = Lists.newArrayList();
		for (SearchCriterion each : criterions) {
			if (each.isValid())
				list.add(each.getActualValue());
		}
		return Iterables.toArray(list, Object.class);
	}

	public String[] getColumns() {
		List<String> list = Lists.newArrayList();
		for (SearchCriterion each : criterions) {
			// Columns are collected from every criterion, including ones that toSqlString and
			// getParams skip.
			list.add(each.getColumnName());
		}
		return Iterables.toArray(list, String.class);
	}

	public String toBreadcrumb() {
		return toString();
	}

	public FilterPriority getPriority() {
		return FilterPriority.HIGH;
	}

	public List<SearchCriterion> getCriterions() {
		return criterions;
	}

	public void setCriterions(List<SearchCriterion> criterions) {
		this.criterions = criterions;
	}

	public boolean equals(Object other) {
		if (other == null || !(other instanceof CompositeFilter))
			return false;
		CompositeFilter rhs = (CompositeFilter) other;
		// Both filters need the same size, and every criterion of the other must appear in this
		// one, so the order of the criteria does not matter.
		return criterions.size() == rhs.criterions.size() && criterions.containsAll(rhs.criterions);
	}

	public int hashcode() {
		return Objects.hashCode(criterions);
	}

	@Override
	public int hashCode() {
		// The hash is built from a set of the criteria, so, like equals, it ignores their order.
		return Sets.newHashSet(criterions).hashCode();
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		int i = 0;
		for (SearchCriterion each : criterions) {
			sb.append(each);
			if (i + 1 < criterions.size()) {
				// Each criterion's connective is written after it, except for the last criterion.
				sb.append(" ").append(each.getConnective()).append(" ");
			}
			i++;
		}
		return sb.toString();

	}
}
