/*
 * Applies a processor's rules row by row, pairing the rows of a loaded source report with the
 * context's destination rows by position. For each position it puts the source row, or null past
 * the end of the source, and the destination row on the shared context. Past the end of the
 * destination, that row is a newly appended empty one. It then runs every configured rule. It also
 * builds default per-column merge rules from column types. Subclasses combine these with the
 * configured rules through the two-argument getRules.
 */
package com.welremex.quickbuild.plugin.report.engine.generator.expression;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataColumn;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportMetaData;
import com.welremex.quickbuild.plugin.report.engine.datatype.BooleanType;
import com.welremex.quickbuild.plugin.report.engine.generator.AbstractDataReportProcessor;
import com.welremex.quickbuild.plugin.report.engine.generator.AbstractRule;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorResource;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * 按照行进行依次处理的规则
 */
public class ExpressionProcessor extends AbstractDataReportProcessor {
    private static final long serialVersionUID = 1L;

    public ExpressionProcessor(ReportCategory category) {
        super(category);
    }

    /**
     * 生成为字段设置缺省值的规则
     */
    @Override
    protected AbstractRule createDefaultRule() {
        return new ExpressionRule(category);
    }

	@Override
    protected void processResource(GeneratorResource resource) {
		GeneratorContext context = getContext();
        DataReport sourceReport = loadSourceReport(resource);
        DataReport destReport = context.getDestReport();
        // With no source report nothing is processed and the destination is left untouched.
        if (sourceReport == null) return;

        // Loops to the longer of the two lengths. Example: with 3 source rows and 5 destination
        // rows, positions 3 and 4 get a null source row. With 5 source rows and 3 destination
        // rows, two destination rows are appended.
        int size = Math.max(sourceReport.getRowsCount(), destReport.getRowsCount());
        for (int i = 0; i < size; i++) {
        	DataRow sourceRow = null;
            DataRow destRow = null;
        	
        	if (i < sourceReport.getRowsCount()) {
        		sourceRow = sourceReport.getRow(i);
        	}

        	if (i < destReport.getRowsCount()) {
        		destRow = destReport.getRow(i);
        	} else {
        		destRow = destReport.addRow();
        	}
        	
            context.setDestRow(destRow);
            context.setSourceRow(sourceRow);
            
            // Only the configured rules run here; the per-column default rules are used only by
            // callers of the two-argument getRules.
            for (AbstractRule rule : getRules()) {
                executeRule(rule);
            }
        }
    }
    
    /**
     * 获取本次操作需要执行的规则
     * 
     * @param sourceMeta 需要合并的源报表
     * @param destMeta 合并到目标报表
     * @return
     */
    protected List<AbstractRule> getRules(ReportMetaData destMeta, ReportMetaData sourceMeta) {
        // Default column rules come first and configured rules after. So a configured rule
        // targeting the same column runs later and its value is the one left in the row.
        List<AbstractRule> rules = new ArrayList<AbstractRule>();
        
        List<AbstractRule> nonCalcColumnRules = getNonCalcColumnRules(destMeta, sourceMeta);
        if (nonCalcColumnRules.size() > 0) {
            rules.addAll(nonCalcColumnRules);
        }
        
        rules.addAll(super.getRules());
        return rules;
    }

    /**
     * 获取缺省的合并策略。只获取非计算列的合并策略，计算列的合并规则在具体定义
     * 中进行定义。
     * 
     * @param sourceMeta 需要合并的源报表
     * @param destMeta 合并到目标报表
     * @return 各字段的缺省的合并策略
     */
    private List<AbstractRule> getNonCalcColumnRules(ReportMetaData destMeta, ReportMetaData sourceMeta) {
        List<AbstractRule> rules = new ArrayList<AbstractRule>();
        
        for (DataColumn column : getNonCalcColumns(destMeta)) {
            // A column named id, in any letter case, never gets a default rule.
            if (column.getColumnName().equalsIgnoreCase("id"))
                continue;
            
            // 源报表与目标报表不同时，只处理源报表中存在的列
            if (destMeta != sourceMeta) {
                if (!sourceMeta.hasColumn(column.getColumnName()))
                    continue;
            }
            
            rules.add(createColumnRule(column));
        }
        
        return rules;
    }
    
    /**
     * 为某字段生成计算规则
     * 
     * @param column 待生成的字段信息
     * @return 该字段的计算规则
     */
	protected AbstractRule createColumnRule(DataColumn column) {
        ExpressionRule rule = new ExpressionRule(category);
        String columnName = column.getColumnName();
        rule.setColumnName(columnName);
        
        // The buildId match is case-sensitive and takes priority over type. Numeric values are
        // summed and booleans ANDed. For collections, the source elements are appended to the
        // current collection, which is returned as the new value, so current [a] and source [b]
        // give [a, b]. Any other type copies the source value.
        if (column.getColumnName().equals("buildId")) {
            rule.setValueExpression("build.getId()");
        } else if (column.getDataType().isNumericType()) {
            rule.setValueExpression("current." + columnName+" + source."+ columnName);
        } else if (column.getDataType() instanceof BooleanType) {
            rule.setValueExpression("source." + columnName+" && current."+ columnName);
        } else if (column.getDataType().isCollectionType()) {
            rule.setValueExpression("current." + columnName+".addAll(source." + columnName + "); "
                    + "return current." + columnName + ";");
        } else {
            rule.setValueExpression("source."+columnName);
        }
        
        return rule;
    }
 

    @Override
    public String getType() {
        return "EXPRESSION";
    }	
}
