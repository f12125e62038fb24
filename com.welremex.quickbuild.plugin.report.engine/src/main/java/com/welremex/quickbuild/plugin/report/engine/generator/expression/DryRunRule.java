/*
 * A rule of type "DRYRUN" whose execute does nothing, so it can sit in rule lists without
 * evaluating an expression or writing a column.
 */
package com.welremex.quickbuild.plugin.report.engine.generator.expression;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

/**
 * 不执行任何动作的规则
 */
public class DryRunRule extends ExpressionRule {
    private static final long serialVersionUID = 1L;

    public DryRunRule(ReportCategory category) {
        super(category);
    }

    @Override
    public String getType() {
		return "DRYRUN";
	}
    
	@Override
	public void execute() {
	}
}
