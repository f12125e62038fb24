/*
 * Folds a repeated test row into the row already collected for it. Four message columns from the
 * source row are appended onto the destination row's text. The two status values are combined into
 * one through JUnitHelper.evaluateStatus. Both rows are taken from the shared GeneratorContext, so
 * doExecute depends on the engine having set them first.
 */
package com.welremex.quickbuild.plugin.report.junit;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.generator.expression.ExpressionRule;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

import org.apache.commons.lang.StringUtils;

public class DuplicateRule extends ExpressionRule {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Cap on the newline-separated lines a destination column may hold; once it is exceeded,
	 * further merged text for that column is dropped.
	 */
	private static final int MAX_LINES = 500;

	public DuplicateRule(ReportCategory category) {
		super(category);
	}

	@Override
	public void doExecute() {
		GeneratorContext context = getContext();
		DataRow destRow = context.getDestRow();
		DataRow sourceRow = context.getSourceRow();
		
		mergeText(destRow, sourceRow, "errorType");
		mergeText(destRow, sourceRow, "errorMessage");
		mergeText(destRow, sourceRow, "failureType");
		mergeText(destRow, sourceRow, "failureMessage");
		
		String destStatus = destRow.getValueAsString("status");
		String sourceStatus = sourceRow.getValueAsString("status");
		
		String status = JUnitHelper.evaluateStatus(destStatus, sourceStatus);
		destRow.setValue("status", status);
	}

	@Override
	protected String[] forColumns() {
		return new String[] {"errorType", "errorMessage", "failureType", "failureMessage", "status"};
	}
	
	/**
	 * Empty source text leaves the column unchanged. Otherwise the column becomes the source alone
	 * when the destination is empty, or the destination, a fixed separator token and then the
	 * source.
	 */
	private void mergeText(DataRow destRow, DataRow sourceRow, String columnName) {
		String text = destRow.getValueAsString(columnName);
		String[] lines = StringUtils.split(text, "\n");
		// Lines are counted by splitting on newline characters only, so a column with 501 lines
		// returns here and 500 lines still merges.
		if (lines.length > MAX_LINES)
			return;

		String source = sourceRow.getValueAsString(columnName);
		if (!StringUtils.isEmpty(source)) {
			if (!StringUtils.isEmpty(text))
				text += "___QB__LINE__SEP___" + source;
			else
				text = source;
			destRow.setValue(columnName, text);
		}
	}

}
