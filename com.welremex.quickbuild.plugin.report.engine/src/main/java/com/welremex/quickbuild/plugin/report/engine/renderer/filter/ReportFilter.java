/*
 * Holds the filters applied to a report: at most one simple expression per column, in insertion
 * order, plus one optional match expression over the remaining columns. Adding a simple expression
 * or setting a match expression removes overlapping columns from the match expression. A match
 * expression left with no columns is dropped, so the two column sets stay disjoint. toExpression
 * joins every part into one JavaScript condition with &&.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class ReportFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	private Map<String, SimpleExpression> simpleExpressions = new LinkedHashMap<String, SimpleExpression>();

	private MatchExpression matchExpression;
	
	private final String op;
	
	public ReportFilter() {
		this.op = "&&";
	}
	
	/**
	 * The map is copied, but the match expression object is shared, so removing a column from it
	 * through either filter changes both.
	 */
	public ReportFilter(ReportFilter other) {
		this.op = other.op;
		this.simpleExpressions.putAll(other.simpleExpressions);
		this.matchExpression = other.matchExpression;
	}
	
	/**
	 * Only simple and match expressions are accepted; any other kind, such as a logical or negated
	 * expression, throws. Returns this for chaining.
	 */
	public ReportFilter add(FilterExpression expression) {
		if (expression instanceof SimpleExpression) {
			return addSimpleExpression((SimpleExpression)expression);
		} else if (expression instanceof MatchExpression) {
			setMatchExpression((MatchExpression)expression);
		} else {
			throw new IllegalArgumentException("The expression type only supports simple and match.");
		}
		return this;
	}
	
	public ReportFilter addSimpleExpression(SimpleExpression expression) {
		if (expression == null) {
			return this;
		}
		// A second expression on the same column replaces the first. Example: with a match over
		// name and status, adding a simple test on status leaves the match over name only.
		simpleExpressions.put(expression.getColumnName(), expression);
		
		if (matchExpression != null && matchExpression.hasColumn(expression.getColumnName())) {
			matchExpression.removeExpression(expression.getColumnName());
			
			if (matchExpression.getColumnNames().length == 0) {
				matchExpression = null;
			}
		}
		
		return this;
	}
	
	/**
	 * Simple expressions are checked first; the match expression is touched only when the column
	 * has no simple expression.
	 */
	public void remove(String columnName) {
		if (simpleExpressions.get(columnName) != null) {
			simpleExpressions.remove(columnName);
		} else {
			if (matchExpression != null && matchExpression.hasColumn(columnName)) {
				matchExpression.removeExpression(columnName);
				
				if (matchExpression.getColumnNames().length == 0) {
					matchExpression = null;
				}
			}
		}
	}
	
	public boolean contains(String columnName) {
		String[] names = getColumnNames();
		if (ArrayUtils.contains(names, columnName)) {
			return true;
		}
		return false;
	}
	
	/**
	 * The match expression counts as one however many columns it covers.
	 */
	public int size() {
		int size = simpleExpressions.size();
		if (matchExpression != null) {
			size++;
		}
		return size;
	}
	
	public void clear() {
		simpleExpressions.clear();
		matchExpression = null;
	}
	
	public List<FilterExpression> getExpressions() {
		List<FilterExpression> expressions = new ArrayList<FilterExpression>();
		expressions.addAll(simpleExpressions.values());
        if (matchExpression != null) {
        	expressions.add(matchExpression);
        }
        return expressions;
	}
	
	/**
	 * Because the filter is cleared first, an unsupported element throws after the earlier
	 * elements have already been added.
	 */
	public void setExpressions(List<FilterExpression> expressions) {
		clear();
		for (FilterExpression f : expressions) {
			add(f);
		}
	}
	
	public String toExpression() {
		// An empty filter gives null rather than an empty string.
		if (size() == 0) {
			return null;
		} else {
			List<FilterExpression> expressions = getExpressions();
			
			List<String> strings = new ArrayList<String>();
			for (int i =0; i< expressions.size(); i++) {
				String expression = expressions.get(i).toExpression();
				if (!StringUtils.isEmpty(expression)) {
					strings.add(new StringBuilder().append('(').append(expression).append(')').toString());
				}
			}
			// Example: simple parts A and B with match M give (A) && (B) && (M); the match part
			// comes last, and empty parts are skipped.
			return StringUtils.join(strings, " && ");
		}
	}
	
	public String getOp() {
		return op;
	}

	/**
	 * Returns the live map, so changes made through it skip the match-column pruning done by
	 * addSimpleExpression; the setter likewise installs a map as given.
	 */
	public Map<String, SimpleExpression> getSimpleExpressions() {
		return simpleExpressions;
	}

	public void setSimpleExpressions(Map<String, SimpleExpression> simpleExpressions) {
		this.simpleExpressions = simpleExpressions;
	}

	public MatchExpression getMatchExpression() {
		return matchExpression;
	}

	/**
	 * Covered columns are removed from the given object itself, not from a copy.
	 */
	public void setMatchExpression(MatchExpression matchExpression) {
		if (matchExpression != null) {
			// We force to match the unassigned columns
			List<String> simples = getSimpleColumnNames();
			for (String name : matchExpression.getColumnNames()) {
				if (simples.contains(name)) {
					matchExpression.removeExpression(name);
				}
			}
			this.matchExpression = matchExpression.getColumnNames().length == 0 ? null : matchExpression;
		} else {
			this.matchExpression = null;
		}
	}

	public List<String> getSimpleColumnNames() {
		return new ArrayList<String>(simpleExpressions.keySet());
	}
	
	public String[] getColumnNames() {
		List<String> names = new ArrayList<String>(getSimpleColumnNames());
		if (matchExpression != null) {
			String[] matchNames = matchExpression.getColumnNames();
			names.addAll(Arrays.asList(matchNames));
		}
		return names.toArray(new String[names.size()]);
	}

	@Override
	public boolean equals(Object other) {
	    if (this == other) {
            return true;
        }
        if (!(other instanceof ReportFilter)) {
            return false;
        }
        
        ReportFilter rhs = (ReportFilter) other;
        // MatchExpression defines no equals, so two filters are equal only when they hold the same
        // match expression object or both hold none.
        return new EqualsBuilder()
            .append(simpleExpressions, rhs.simpleExpressions)
            .append(matchExpression, rhs.matchExpression)
            .append(op, rhs.op)
            .isEquals();
	}
	
	@Override
	public int hashCode() {
	    return new HashCodeBuilder().
	    	append(simpleExpressions)
	    	.append(matchExpression)
	    	.append(op)
	    	.toHashCode();  
	}
}
