/*
 * Rule of type "MERGE_TEXT" that hands its column to ReportHelper.mergeText with the context's
 * destination and source rows. It skips expression evaluation entirely. Unlike ExpressionRule it
 * adds no destination row when the context has none.
 */
package com.welremex.quickbuild.plugin.report.engine.generator.expression;

import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

/**
 * 针对TEXT类型输入累积所使用的规则
 */
public class MergeTextRule extends ExpressionRule {
    private static final long serialVersionUID = 1L;

    public MergeTextRule(ReportCategory category) {
        super(category);
    }
    
    @Override
    public void doExecute() {
        GeneratorContext context = getContext();
        DataRow destRow = context.getDestRow();
        DataRow sourceRow = context.getSourceRow();
        ReportHelper.mergeText(destRow, sourceRow, getColumnName());
    }

	@Override
	public String getType() {
		return "MERGE_TEXT";
	}

}
