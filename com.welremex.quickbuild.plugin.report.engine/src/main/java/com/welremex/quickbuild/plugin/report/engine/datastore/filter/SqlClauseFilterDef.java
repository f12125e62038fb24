/*
 * Definition holding an SQL fragment that becomes a SqlClauseFilter through
 * Restrictions.directSql. When needEvaluate is set (false by default) and a context is given, the
 * fragment is first run through ScriptEngine.interpolate with that context. The no-argument
 * toFilter passes a null context, so it never interpolates.
 */
package com.welremex.quickbuild.plugin.report.engine.datastore.filter;

import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.AbstractTypedXMLObject;

import java.util.Map;

public class SqlClauseFilterDef extends AbstractTypedXMLObject implements FilterDef {
    private static final long serialVersionUID = 1L;
    @Alias
    private String sql;
    @Alias
    private boolean needEvaluate;

    @Override
    public String getType() {
        return "SQL";
    }

    @Override
    public Filter toFilter() {
        return toFilter(null);
    }

    @Override
    public Filter toFilter(Map<String, Object> context) {
        String query;
        if (isNeedEvaluate() && context != null) {
            ScriptEngine se = Quickbuild.getInstance(ScriptEngine.class);
            // interpolate yields a String, so the result stays SQL text, unlike evaluate in
            // SimpleFilterDef, which may yield any object.
            query = se.interpolate(getSql(), context);
        } else
            query = getSql();
        return Restrictions.directSql(query);
    }

    @Override
    public String getElementName() {
        return "filter";
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String where) {
        this.sql = where;
    }

    @Override
    public boolean isNeedEvaluate() {
        return needEvaluate;
    }

    public void setNeedEvaluate(boolean needEvaluate) {
        this.needEvaluate = needEvaluate;
    }

    @Override
    public String getColumn() {
        // A raw clause names no single column, so this returns null.
        return null;
    }
}
