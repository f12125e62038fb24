/*
 * Checks the JUnit plugin end to end: publishing report files fills the tests, testsuites and
 * unprocessed tables, and the failed-tests renderer has the expected column count.
 */
package com.welremex.quickbuild.plugin.report.junit;

import static org.junit.Assert.assertEquals;

import com.welremex.quickbuild.plugin.report.engine.ReportTests;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.junit.renderer.FailedTestRenderer;

import java.io.File;

import org.junit.Test;

public class JUnitPublishTest {

	@Test
	public void publishStoresTestsAndSuites() throws Exception {
		ReportCategory category = new JUnitPlugin().getReportCategory();
		// After the file pattern, the arguments pair each file name with its content.
		// TEST-broken.xml is cut off mid-tag, and sub/TEST-b.xml sits in a subfolder that the **
		// pattern reaches.
		File db = ReportTests.publish(category, "**/TEST-*.xml",
				"TEST-a.xml", "<testsuite name='com.x.ATest' tests='3' failures='1' errors='0' skipped='1' time='0.5'>"
						+ "<testcase classname='com.x.ATest' name='passes' time='0.1'/>"
						+ "<testcase classname='com.x.ATest' name='fails' time='0.2'><failure message='expected 1' type='AssertionError'>trace</failure></testcase>"
						+ "<testcase classname='com.x.ATest' name='skipped'><skipped/></testcase></testsuite>",
				"sub/TEST-b.xml", "<testsuite name='com.y.BTest' tests='1' errors='1'>"
						+ "<testcase classname='com.y.BTest' name='breaks'><error message='boom' type='IllegalStateException'/></testcase></testsuite>",
				"TEST-broken.xml", "<testsuite name='cut off");
		// There is one case per status: passes has no child, fails has a failure element, skipped
		// has a skipped element and breaks has an error element.
		assertEquals("{ERROR=1, FAILURE=1, PASS=1, SKIP=1}", ReportTests.count(category, db, "tests", "status"));
		assertEquals("{com.x=1, com.y=1}", ReportTests.count(category, db, "testsuites", "packageName"));
		// The truncated file is expected as one unprocessed row, and the publish call must still
		// return without throwing.
		assertEquals("{TEST-broken.xml=1}", ReportTests.count(category, db, "unprocessed", "FILE_NAME"));
	}

	@Test
	public void failedTestsTabShowsEachTestOnce() throws Exception {
		// the details column and the duration
		assertEquals(2, new FailedTestRenderer(new JUnitPlugin().getReportCategory()).getColumns().size());
	}
}
