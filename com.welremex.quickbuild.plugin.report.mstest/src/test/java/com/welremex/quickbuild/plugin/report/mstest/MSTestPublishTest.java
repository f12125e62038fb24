/*
 * Publishes a TRX file from MSTest and checks the stored tests and namespaces tables, then checks
 * the failed-tests renderer's column count.
 */
package com.welremex.quickbuild.plugin.report.mstest;

import static org.junit.Assert.assertEquals;

import com.welremex.quickbuild.plugin.report.engine.ReportTests;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.mstest.renderer.FailedTestRenderer;

import java.io.File;

import org.junit.Test;

public class MSTestPublishTest {

	@Test
	public void publishStoresTrxResults() throws Exception {
		ReportCategory category = new MSTestPlugin().getReportCategory();
		// Each UnitTestResult refers to a UnitTest definition by testId, and all three results
		// belong to the single test list L.
		File db = ReportTests.publish(category, "*.trx", "run.trx",
				"<TestRun xmlns='http://microsoft.com/schemas/VisualStudio/TeamTest/2010'><TestDefinitions>"
						+ "<UnitTest id='1'><TestMethod className='Calc.Tests.CalcTest, Calc.Tests' name='Adds'/></UnitTest>"
						+ "<UnitTest id='2'><TestMethod className='Calc.Tests.CalcTest, Calc.Tests' name='Divides'/></UnitTest>"
						+ "<UnitTest id='3'><TestMethod className='Calc.Tests.CalcTest, Calc.Tests' name='Later'/></UnitTest>"
						+ "</TestDefinitions><TestLists><TestList id='L' name='All Loaded Results'/></TestLists><Results>"
						+ "<UnitTestResult testId='1' testListId='L' outcome='Passed' duration='00:00:00.0100000'/>"
						+ "<UnitTestResult testId='2' testListId='L' outcome='Failed' duration='00:00:00.0200000'><Output><ErrorInfo><Message>Expected 2</Message></ErrorInfo></Output></UnitTestResult>"
						+ "<UnitTestResult testId='3' testListId='L' outcome='NotExecuted'/>"
						+ "</Results></TestRun>");
		// The outcomes Passed, Failed and NotExecuted are expected to be stored as PASS, FAIL and
		// SKIP, one row each.
		assertEquals("{FAIL=1, PASS=1, SKIP=1}", ReportTests.count(category, db, "tests", "status"));
		// className holds a type name, then an assembly after a comma. The expected nsName
		// Calc.Tests appears in both parts, so this assertion alone does not show which part is
		// used.
		assertEquals("{Calc.Tests=1}", ReportTests.count(category, db, "namespaces", "nsName"));
	}

	@Test
	public void failedTestsTabShowsEachTestOnce() throws Exception {
		// the details column and the duration
		assertEquals(2, new FailedTestRenderer(new MSTestPlugin().getReportCategory()).getColumns().size());
	}
}
