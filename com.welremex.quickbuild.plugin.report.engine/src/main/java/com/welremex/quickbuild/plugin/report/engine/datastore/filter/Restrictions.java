/*
 * Static factories that build the report data store's Filter objects. Comparison methods wrap a
 * column, a Funcs operator and a value in a SimpleExpression. The like methods map a Hibernate
 * MatchMode onto a string operator in a plain SearchCriterion. and, or and not combine existing
 * filters into a tree, and directSql passes a raw SQL fragment through unchanged. No argument is
 * checked here; a null column, operator or value only fails later in SearchCriterion.toSqlString.
 */
package com.welremex.quickbuild.plugin.report.engine.datastore.filter;

import org.hibernate.criterion.MatchMode;

public class Restrictions {
    /**
     * Private so the class is used only through its static methods.
     */
    private Restrictions() {
    }

    public static SearchCriterion idEq(Long id) {
        // Uses NumberFunc.EQUAL on the fixed column ID, while eq uses AnyFunc.EQUAL.
        return new SimpleExpression("ID", Funcs.NumberFunc.EQUAL, id);
    }

    public static SearchCriterion eq(String columnName, Object value) {
        return new SimpleExpression(columnName, Funcs.AnyFunc.EQUAL, value);
    }

    public static SearchCriterion lt(String columnName, Object value) {
        return new SimpleExpression(columnName, Funcs.AnyFunc.LESS_THAN, value);
    }

    public static SearchCriterion le(String columnName, Object value) {
        return new SimpleExpression(columnName, Funcs.AnyFunc.LESS_EQUAL_THAN, value);
    }

    public static SearchCriterion gt(String columnName, Object value) {
        return new SimpleExpression(columnName, Funcs.AnyFunc.GREATER_THAN, value);
    }

    public static SearchCriterion ge(String columnName, Object value) {
        return new SimpleExpression(columnName, Funcs.AnyFunc.GREATER_EQUAL_THAN, value);
    }

    public static SearchCriterion like(String column, String pattern) {
        return new SearchCriterion(column, Funcs.StringFunc.CONTAINING, pattern);
    }

    public static SearchCriterion like(String column, String pattern, MatchMode mode) {
        if (mode == MatchMode.START) {
            return new SearchCriterion(column, Funcs.StringFunc.START_WITH, pattern);
        } else if (mode == MatchMode.END) {
            return new SearchCriterion(column, Funcs.StringFunc.END_WITH, pattern);
        } else if (mode == MatchMode.EXACT) {
            // EXACT maps to StringFunc.EQUAL, which SearchCriterion neither lowercases nor wraps
            // in wildcards, so only this mode is case sensitive.
            return new SearchCriterion(column, Funcs.StringFunc.EQUAL, pattern);
        } else {
            //otherwise follow the MatchMode.ANYWHERE behavior
            return new SearchCriterion(column, Funcs.StringFunc.CONTAINING, pattern);
        }
    }

    public static Filter and(Filter lhs, Filter rhs) {
        return new LogicExpression(lhs, Connective.AND, rhs);
    }

    public static Filter or(Filter lhs, Filter rhs) {
        return new LogicExpression(lhs, Connective.OR, rhs);
    }

    public static Filter not(Filter lhs) {
        return new NotExpression(lhs);
    }

    public static Filter directSql(String clause) {
        return new SqlClauseFilter(clause);
    }
}
