/*
 * Publishes one Busted JUnit-style XML file through the report engine and checks what lands in the
 * category database: one test row per testcase, keyed by status, and the suite's skip count.
 */
package com.welremex.quickbuild.plugin.report.busted;

import static org.junit.Assert.assertEquals;

import com.welremex.quickbuild.plugin.report.engine.ReportTests;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

import java.io.File;

import org.junit.Test;

public class BustedPublishTest {

	@Test
	public void publishStoresBustedJUnitOutput() throws Exception {
		ReportCategory category = new BustedPlugin().getReportCategory();
		File db = ReportTests.publish(category, "*.xml", "busted.xml",
				"<testsuites><testsuite name='Busted Suite' tests='3' failures='1' errors='0' skip='1' timestamp='2026-01-01T00:00:00' time='0.03'>"
						+ "<testcase classname='spec.calc_spec' name='calc adds' time='0.01'/>"
						+ "<testcase classname='spec.calc_spec' name='calc divides' time='0.02'><failure type='failure' message='Expected 2'>spec/calc_spec.lua:9</failure></testcase>"
						+ "<testcase classname='spec.calc_spec' name='calc later' time='0'><skipped/></testcase>"
						+ "</testsuite></testsuites>");
		// Each testcase gives one row: the plain one is PASS, the one with a failure element is
		// FAILURE, and the one with skipped is SKIP.
		assertEquals("{FAILURE=1, PASS=1, SKIP=1}", ReportTests.count(category, db, "tests", "status"));
		// The single suite's skip='1' attribute is stored as skips 1, so one suite row has value
		// 1.
		assertEquals("{1=1}", ReportTests.count(category, db, "testsuites", "skips"));
	}
}
