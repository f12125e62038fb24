/*
 * A single column condition rendered as "column op ?", with its one bind value supplied by
 * getParams. For string operators other than EQUAL, toSqlString wraps the column in LOWER(...) and
 * getActualValue lowercases the value and adds % wildcards, so the two methods must change
 * together. An exclude setting wraps the SQL in not (...), and the display name feeds the
 * breadcrumb text. equals and hashCode compare column, operator, value and include, but not
 * displayName or connective.
 */
package com.welremex.quickbuild.plugin.report.engine.datastore.filter;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

public class SearchCriterion implements Filter {
    private static final long serialVersionUID = 1L;
    private String columnName;
    private String displayName;//display name on the breadcrumb
    private Func op;
    private Object value;
    private Connective connective = Connective.AND;
    private IncExc include = IncExc.include;

    public SearchCriterion() {
    }

    /**
     * A null argument leaves every field at its default. The value reference is shared with the
     * source, not duplicated.
     */
    public SearchCriterion(SearchCriterion other) {
        if (other != null) {
            this.columnName = other.columnName;
            this.displayName = other.displayName;
            this.op = other.op;
            this.value = other.value;
            this.connective = other.connective;
            this.include = other.include;
        }
    }

    public SearchCriterion(String columnName, Func op, Object value) {
        this.columnName = columnName;
        this.op = op;
        this.value = value;
    }

    public boolean isValid() {
        // toSqlString requires this, so a criterion built with the no-argument constructor throws
        // IllegalArgumentException there until column, operator and value are set.
        return !Strings.isNullOrEmpty(columnName) && op != null
                && value != null;
    }

    @Override
    public String toSqlString() {
        Preconditions.checkArgument(isValid());
        StringBuffer sb = new StringBuffer();

        if (getOp() instanceof Funcs.StringFunc) {
            if (getOp() == Funcs.StringFunc.EQUAL) {
                //treat equal to case sensitive search
                sb.append(getColumnName());
            } else {
                // Lowering the column matches the lowercased value from getActualValue, which
                // gives a case-insensitive match.
                sb.append("LOWER(" + getColumnName() + ")");
            }
        } else {
            sb.append(getColumnName());
        }
        // Always exactly one placeholder, matching the single element returned by getParams; for
        // example, column NAME with CONTAINING renders as LOWER(NAME), then the operator's SQL,
        // then ?.
        sb.append(" ").append(getOp().getSqlOp()).append(" ").append("?");

        if (getInclude() == IncExc.exclude)
            return "not (" + sb.toString() + ")";
        else
            return sb.toString();
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getDisplayName() {
        if (Strings.isNullOrEmpty(displayName))
            return columnName;
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Func getOp() {
        return op;
    }

    public void setOp(Func op) {
        this.op = op;
    }

    public Object getValue() {
        return value;
    }

    public Object getActualValue() {
        if (getOp() instanceof Funcs.StringFunc) {
            Funcs.StringFunc f = (Funcs.StringFunc) getOp();
            switch (f) {
                case START_WITH:
                    // Example: value "Foo" gives "foo%" for START_WITH and "%foo%" for CONTAINING;
                    // string concatenation turns a non-string value into its toString text.
                    return (value + "%").toLowerCase();
                case END_WITH:
                    return ("%" + value).toLowerCase();
                case CONTAINING:
                    return ("%" + value + "%").toLowerCase();
                case EQUAL:
                    // Keeps the original case, consistent with toSqlString leaving the column
                    // unwrapped for EQUAL.
                    return value.toString();//Treat equal as case sensitive search
                default:
                    return value.toString().toLowerCase();
            }
        } else
            return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Connective getConnective() {
        return connective;
    }

    public void setConnective(Connective connective) {
        this.connective = connective;
    }

    public IncExc getInclude() {
        return include;
    }

    public void setInclude(IncExc include) {
        this.include = include;
    }

    @Override
    public SearchCriterion clone() {
        return new SearchCriterion(this);
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || !(other instanceof SearchCriterion))
            return false;

        SearchCriterion rhs = (SearchCriterion) other;

        return Objects.equal(columnName, rhs.columnName)
                && Objects.equal(op, rhs.op)
                && Objects.equal(value, rhs.value)
                && Objects.equal(include, rhs.include);
    }

    /**
     * Hashes the same four fields that equals compares; hashCode delegates here.
     */
    public int hashcode() {
        return Objects.hashCode(columnName, op, value, include);
    }

    @Override
    public int hashCode() {
        return hashcode();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(getDisplayName()).append(" ").append(op.getDisplayName())
                .append(" [").append(value).append("]");
        if (getInclude() == IncExc.exclude)
            return "excluding (" + sb.toString() + ")";
        else
            return sb.toString();
    }

    @Override
    public Object[] getParams() {
        // One element, in the position of the single ? in toSqlString.
        return new Object[]{getActualValue()};
    }

    @Override
    public String[] getColumns() {
        return new String[]{getColumnName()};
    }

    @Override
    public String toBreadcrumb() {
        return toString();
    }

    @Override
    public FilterPriority getPriority() {
        return FilterPriority.MEDIUM;
    }
}
