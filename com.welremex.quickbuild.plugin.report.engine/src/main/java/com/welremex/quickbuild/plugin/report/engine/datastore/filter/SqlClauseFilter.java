/*
 * A filter that carries a literal SQL clause and returns it unchanged as its SQL, with no bind
 * values and no columns. It has VERY_HIGH priority, cannot be shown on a breadcrumb, and equals
 * and hashCode depend on the clause text alone.
 */
package com.welremex.quickbuild.plugin.report.engine.datastore.filter;

import com.google.common.base.Objects;
import com.welremex.quickbuild.plugin.report.engine.exception.ReportException;

public class SqlClauseFilter implements Filter {
    private static final long serialVersionUID = 1L;
    private final String clause;

    public SqlClauseFilter(String clause) {
        this.clause = clause;
    }

    @Override
    public String toSqlString() {
        return clause;
    }

    @Override
    public Object[] getParams() {
        // No bind values are supplied, so whatever the clause needs must already be in its text.
        return new Object[]{};
    }

    @Override
    public String[] getColumns() {
        return new String[]{};
    }

    @Override
    public String toBreadcrumb() {
        // Always throws ReportException, so callers must filter out this type before building
        // breadcrumb text.
        throw new ReportException(
                "Don't call toBreadcrumb() as we should not display it on the breadcrumb.");
    }

    @Override
    public FilterPriority getPriority() {
        return FilterPriority.VERY_HIGH;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || !(other instanceof SqlClauseFilter))
            return false;

        SqlClauseFilter rhs = (SqlClauseFilter) other;

        return Objects.equal(clause, rhs.clause);
    }

    public int hashcode() {
        return Objects.hashCode(clause);
    }

    @Override
    public int hashCode() {
        return hashcode();
    }

    @Override
    public String toString() {
        return clause;
    }
}
