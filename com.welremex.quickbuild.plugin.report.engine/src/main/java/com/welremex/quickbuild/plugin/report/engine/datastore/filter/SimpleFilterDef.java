/*
 * Definition of a single filter, built from a column, an SQL operator string (default "=") and a
 * value text held in @Alias fields, that turns into a SimpleExpression. The operator string is
 * resolved through AnyFunc.fromSqlOp. When needEvaluate is set, which is the default, and a
 * context map is given, the ScriptEngine evaluates the value text against that context and the
 * result becomes the bound value. Otherwise the raw string is bound.
 */
package com.welremex.quickbuild.plugin.report.engine.datastore.filter;

import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.AbstractTypedXMLObject;

import java.util.Map;

public class SimpleFilterDef extends AbstractTypedXMLObject implements FilterDef {
    private static final long serialVersionUID = 1L;
    @Alias
    private String column;
    @Alias
    private String op = "=";
    @Alias
    private String value;
    @Alias
    private boolean needEvaluate = true;

    public SimpleFilterDef() {
    }

    public SimpleFilterDef(String column, String value) {
        this.column = column;
        this.value = value;
        needEvaluate = true;
    }

    @Override
    public String getType() {
        return "DEFAULT";
    }

    @Override
    public SimpleExpression toFilter() {
        // Binds the value as its raw string with no script evaluation; this is also the fallback
        // when the context is null.
        return new SimpleExpression(column, Funcs.AnyFunc.fromSqlOp(op), value);
    }

    @Override
    public SimpleExpression toFilter(Map<String, Object> context) {
        if (needEvaluate && context != null) {
            ScriptEngine se = Quickbuild.getInstance(ScriptEngine.class);
            // The evaluated result can be any object, so the comparison value need not be a
            // string.
            Object obj = se.evaluate(value, context);
            return new SimpleExpression(column, Funcs.AnyFunc.fromSqlOp(op), obj);
        } else
            return toFilter();
    }

    @Override
    public String getElementName() {
        return "filter";
    }

    @Override
    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean isNeedEvaluate() {
        return needEvaluate;
    }

    public void setNeedEvaluate(boolean needEvaluate) {
        this.needEvaluate = needEvaluate;
    }
}
