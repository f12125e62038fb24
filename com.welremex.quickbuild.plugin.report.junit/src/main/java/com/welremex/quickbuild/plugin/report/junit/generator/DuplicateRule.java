/*
 * Merges two rows that describe the same test into the destination row. The four error and failure
 * text columns are combined with ReportHelper.mergeText, and the status becomes
 * JUnitHelper.evaluateStatus of both statuses.
 */
package com.welremex.quickbuild.plugin.report.junit.generator;

import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.generator.expression.ExpressionRule;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.junit.JUnitHelper;

public class DuplicateRule extends ExpressionRule {

	private static final long serialVersionUID = 1L;

	public DuplicateRule(ReportCategory category) {
		super(category);
	}
	
	@Override
	public void doExecute() {
		GeneratorContext context = getContext();
		DataRow destRow = context.getDestRow();
		DataRow sourceRow = context.getSourceRow();
		
		// Text columns are merged before the status is evaluated; sourceRow is dereferenced below,
		// so this rule needs both rows present.
		ReportHelper.mergeText(destRow, sourceRow, "errorType");
		ReportHelper.mergeText(destRow, sourceRow, "errorMessage");
		ReportHelper.mergeText(destRow, sourceRow, "failureType");
		ReportHelper.mergeText(destRow, sourceRow, "failureMessage");
		
		String destStatus = destRow.getValueAsString("status");
		String sourceStatus = sourceRow.getValueAsString("status");
		
		String status = JUnitHelper.evaluateStatus(destStatus, sourceStatus);
		
		destRow.setValue("status", status);
	}
	
	/**
	 * Columns this rule owns in the destination row.
	 */
	protected String[] forColumns() {
		return new String[] {"errorType", "errorMessage", "failureType", 
				"failureMessage", "status", "hostName"};
	}
}
