/*
 * Merges a source data row into a destination row that represents the same test, as an expression
 * rule over the columns listed in forColumns. Error messages and stack traces are appended, and
 * the statuses are combined with fail taking priority over pass and pass over skip. The run
 * counters then grow according to the source row's outcome.
 */
package com.welremex.quickbuild.plugin.report.mstest;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.generator.expression.ExpressionRule;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

import java.util.List;

public class TestDuplicateRule extends ExpressionRule {

	private static final long serialVersionUID = 1L;
	
	public TestDuplicateRule(ReportCategory category) {
		super(category);
	}

	public void doExecute() {
		GeneratorContext context = getContext();
		
		DataRow destRow = context.getDestRow();
		DataRow sourceRow = context.getSourceRow();
		
		@SuppressWarnings("unchecked")
		List<String> sourceMessages = (List<String>) sourceRow.getValue("errorMessage");
		@SuppressWarnings("unchecked")
		List<String> destMessages = (List<String>) destRow.getValue("errorMessage");
		// The destination's own list is appended to in place, so both columns must hold non-null
		// lists.
		destMessages.addAll(sourceMessages);
		destRow.setValue("errorMessage", destMessages);

		@SuppressWarnings("unchecked")
		List<String> sourceStacktrace = (List<String>) sourceRow.getValue("stacktrace");
		@SuppressWarnings("unchecked")
		List<String> destStacktrace = (List<String>) destRow.getValue("stacktrace");
		destStacktrace.addAll(sourceStacktrace);
		destRow.setValue("stacktrace", destStacktrace);
		
		// Status text is upper-cased before valueOf, so "pass" maps to PASS; any other text throws
		// IllegalArgumentException.
		TestStatus destStatus = TestStatus.valueOf(
				destRow.getValueAsString("status").toUpperCase());
		TestStatus sourceStatus = TestStatus.valueOf(
				sourceRow.getValueAsString("status").toUpperCase());
		// SKIP has no case here, so a skipped source never changes the destination status; for
		// example, a PASS destination merged with a SKIP source stays PASS.
		switch (sourceStatus) {
		case FAIL:
			destStatus = sourceStatus;
			break;
		case PASS:
			// we do not know how to merge between pass and skip, in this case, choose pass
			if (destStatus == TestStatus.SKIP) {
				destStatus = sourceStatus;
			}
			break;
		}
		destRow.setValue("status", destStatus.name());
		
		// Each merged source row adds one run, and exactly one outcome counter below also gains
		// one.
		int totalRuns = destRow.getInt("totalRuns") + 1;
		destRow.setValue("totalRuns", totalRuns);

		switch (sourceStatus) {
		case FAIL:
			destRow.setValue("failedRuns", destRow.getInt("failedRuns") + 1);
			break;
		case PASS:
			destRow.setValue("passedRuns", destRow.getInt("passedRuns") + 1);
			break;
		// Only SKIP reaches this branch.
		default:
			destRow.setValue("skippedRuns", destRow.getInt("skippedRuns") + 1);
			break;
		}
		
	}
	
	@Override
	protected String[] forColumns() {
		return new String[]{"status", "errorMessage", "stacktrace",
				"totalRuns", "passedRuns", "failedRuns", "skippedRuns"};
	}

	
}
