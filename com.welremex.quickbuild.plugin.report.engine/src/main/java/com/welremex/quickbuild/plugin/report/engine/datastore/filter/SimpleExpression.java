/*
 * A SearchCriterion whose breadcrumb, for any operator whose SQL form is "=", is just the value,
 * or [EMPTY] when the value is null; every other operator uses the inherited display text.
 */
package com.welremex.quickbuild.plugin.report.engine.datastore.filter;

public class SimpleExpression extends SearchCriterion {
    private static final long serialVersionUID = 1L;

    public SimpleExpression() {
        super();
    }

    public SimpleExpression(SimpleExpression other) {
        super((SearchCriterion) other);
    }

    public SimpleExpression(String columnName, Func func, Object value) {
        super(columnName, func, value);
    }

    @Override
    public String toBreadcrumb() {
        if (getOp().getSqlOp().equalsIgnoreCase("=")) {
            if (getValue() == null)
                return "[EMPTY]";
            else
                return getValue().toString();
        } else
            return super.toBreadcrumb();
    }
}
