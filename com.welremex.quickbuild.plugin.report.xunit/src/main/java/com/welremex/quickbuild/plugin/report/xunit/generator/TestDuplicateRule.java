/*
 * Merges a duplicate test row (source) into the row kept for that test (dest): message lists are
 * concatenated, the kept status becomes the worst seen, and run counters grow by one.
 */
package com.welremex.quickbuild.plugin.report.xunit.generator;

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

	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void mergeList(DataRow source, DataRow dest, String property) {
		// The source list is appended to the dest list object itself, which is then written back
		// to the row.
		List s = (List) source.getValue(property);
		List d = (List) dest.getValue(property);
		d.addAll(s);
		dest.setValue(property, d);
	}
	
	@Override
	public void doExecute() {

		GeneratorContext context = getContext();
		DataRow destRow = context.getDestRow();
		DataRow sourceRow = context.getSourceRow();

		mergeList(sourceRow, destRow, "errorTypes");
		mergeList(sourceRow, destRow, "errorMessages");
		mergeList(sourceRow, destRow, "messages");
		
		// Upper-casing lets lowercase names parse; any other value makes valueOf throw
		// IllegalArgumentException.
		TestStatus destStatus = TestStatus.valueOf(destRow.getValueAsString("status")
				.toUpperCase());
		TestStatus sourceStatus = TestStatus.valueOf(sourceRow.getValueAsString(
				"status").toUpperCase());

		// Precedence is FAIL over PASS over SKIP: FAIL always wins, PASS replaces only SKIP, SKIP
		// changes nothing. Example: SKIP, then PASS gives PASS, then FAIL gives FAIL, then PASS
		// stays FAIL.
		switch (sourceStatus) {
		case FAIL:
			destStatus = sourceStatus;
			break;
		case PASS:
			if (destStatus == TestStatus.SKIP) {
				destStatus = sourceStatus;
			}
			break;
		default:
			// Do nothing
		}
		
		destRow.setValue("status", destStatus.name());
		
		int totalRuns = destRow.getInt("totalRuns") + 1;
		destRow.setValue("totalRuns", totalRuns);
		
		// Counters follow the source status, not the merged one, so a PASS after a FAIL still adds
		// one to passedRuns.
		switch (sourceStatus) {
		case FAIL:
			destRow.setValue("failedRuns", destRow.getInt("failedRuns") + 1);
			break;
		case PASS:
			destRow.setValue("passedRuns", destRow.getInt("passedRuns") + 1);
			break;
		default:
			destRow.setValue("skippedRuns", destRow.getInt("skippedRuns") + 1);
			break;
		}
	}

	@Override
	protected String[] forColumns() {
		return new String[] { "status", "errorTypes", "errorMessages", "messages",
				"stacktrace", "totalRuns", "passedRuns", "failedRuns", 
				"skippedRuns"};
	}

}
