/*
 * Publishes TAP text through the TAP report category, then checks the stored tests, test sets and
 * unprocessed files by counting the values of one column.
 */
package com.welremex.quickbuild.plugin.report.tap;

import static org.junit.Assert.assertEquals;

import com.welremex.quickbuild.plugin.report.engine.ReportTests;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

import java.io.File;

import org.junit.Test;

public class TapPublishTest {

	@Test
	public void publishStoresTestsAndTestSets() throws Exception {
		ReportCategory category = new TapPlugin().getReportCategory();
		File db = ReportTests.publish(category, "*.tap", "calc.tap",
				"1..5\nok 1 - adds\nnot ok 2 - divides\n  ---\n  message: Expected 2\n  ...\nok 3 - later # SKIP no network\nnot ok 4 - soon # TODO write it\n",
				"empty.tap", "just some log\n");
		assertEquals("{FAIL=1, PASS=1, SKIP=1, TODO=1}", ReportTests.count(category, db, "tests", "status"));
		assertEquals("{calc=1}", ReportTests.count(category, db, "testsets", "testSet"));
		assertEquals("{1=1}", ReportTests.count(category, db, "testsets", "missing"));
		assertEquals("{empty.tap=1}", ReportTests.count(category, db, "unprocessed", "FILE_NAME"));
	}

	@Test
	public void subtestPlanLeavesTheTopLevelPlan() throws Exception {
		ReportCategory category = new TapPlugin().getReportCategory();
		// The indented plan and test line belong to a subtest and are ignored, so the plan stays 1
		// and the one outer test leaves missing at 0.
		File db = ReportTests.publish(category, "*.tap", "sub.tap", "1..1\n    1..3\n    ok 1 - inner\nok 1 - outer\n");
		assertEquals("{0=1}", ReportTests.count(category, db, "testsets", "missing"));
	}
}
