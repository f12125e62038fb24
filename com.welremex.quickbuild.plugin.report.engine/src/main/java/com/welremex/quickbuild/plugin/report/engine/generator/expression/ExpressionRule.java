/*
 * Computes one column's value and writes it into the context's destination row. The value comes
 * from the rule's expression, evaluated by the platform ScriptEngine, or from a default taken from
 * the context rows when there is no expression. If the context has no destination row yet, one is
 * added to the destination report from the source row. That row is put back on the context so that
 * later rules write into the same row.
 */
package com.welremex.quickbuild.plugin.report.engine.generator.expression;

import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.generator.AbstractRule;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 数据报表生成过程中，声明字段值生成的规则。
 * 通过表达式计算,对某一字段进行赋值
 */
public class ExpressionRule extends AbstractRule {
    private static final long serialVersionUID = 1L;

    public ExpressionRule(ReportCategory category) {
        super(category);
    }

    public ExpressionRule(ReportCategory category, String columnName, String expression) {
        super(category, columnName, expression);
    }

    @Override
    protected void doExecute() {
        GeneratorContext context = getContext();
        // The value is evaluated before any destination row is added, so the expression sees the
        // context as the processor left it.
        Object value = evalValue();
        String columnName = getColumnName();
        DataRow destRow = context.getDestRow();
        
        if (destRow == null) {
            DataRow sourceRow = context.getSourceRow();
            destRow = context.getDestReport().addRow(sourceRow);
            context.setDestRow(destRow);
        } 
        
        destRow.setValue(columnName, value);
    }

    /**
     * 计算字段值。首先判断是否有设置valueExpression属性，如果有，优先使用该属性计算，
     * 如果没有，找到缺省值
     * @return
     */
    protected Object evalValue() {
        Object value = null;
        // Both null and "" count as no expression. The fallback then copies the same-named column
        // from the source row; without a source row the destination row keeps its value.
        if (StringUtils.isEmpty(getValueExpression())) {
            value = getDefaultValue(getColumnName());
        } else {
            Map<String, Object> expressionContext = prepareExpressionContext();
            // The expression context is built anew for each evaluation, and the engine is looked
            // up through Quickbuild on every call.
            value = Quickbuild.getInstance(ScriptEngine.class).evaluate(
                    getValueExpression(), expressionContext);
        }
        return value;
    }
    
	@Override
	public String getType() {
		return "EXPRESSION";
	}
	
    /**
     * 获取缺省的值
     * @param name 字段名
     * @return 该字段的缺省值
     */
    protected Object getDefaultValue(String name) {
        // Returns null when the context holds neither a source row nor a destination row.
        GeneratorContext context = getContext();
        DataRow sourceRow = context.getSourceRow();
        if (sourceRow == null)
            return context.getDestRow() == null ? null : context.getDestRow().getNullableValue(name);
        return sourceRow.getValue(name);
    }
}
