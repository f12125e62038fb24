/*
 * Publishes one Boost.Test XML log through the plugin's category and counts the stored rows by
 * status and by suite.
 */
package com.welremex.quickbuild.plugin.report.boosttest;

import static org.junit.Assert.assertEquals;

import com.welremex.quickbuild.plugin.report.engine.ReportTests;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

import java.io.File;

import org.junit.Test;

public class BoostTestPublishTest {

	@Test
	public void publishStoresBoostLogTestCases() throws Exception {
		ReportCategory category = new BoostTestPlugin().getReportCategory();
		File db = ReportTests.publish(category, "*.xml", "log.xml",
				"<TestLog><TestSuite name='Master'><TestSuite name='calc'>"
						+ "<TestCase name='adds'><Info file='c.cpp' line='3'>check ok</Info><TestingTime>1000</TestingTime></TestCase>"
						+ "<TestCase name='divides'><Error file='c.cpp' line='9'>check 1 == 2 failed</Error><TestingTime>2000</TestingTime></TestCase>"
						+ "<TestCase name='later' skipped='yes'/>"
						+ "</TestSuite></TestSuite></TestLog>");
		// The test case adds has only an Info child and passes, divides has an Error child and
		// fails, and later is marked skipped='yes'; the two nested suites join as Master/calc.
		assertEquals("{FAIL=1, PASS=1, SKIP=1}", ReportTests.count(category, db, "tests", "status"));
		assertEquals("{Master/calc=1}", ReportTests.count(category, db, "testsuites", "suiteName"));
	}
}
