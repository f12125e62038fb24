/*
 * Publishes one testng-results.xml through the TestNG report category, then counts column values
 * to check the stored method statuses, exception messages and group names.
 */
package com.welremex.quickbuild.plugin.report.testng;

import static org.junit.Assert.assertEquals;

import com.welremex.quickbuild.plugin.report.engine.ReportTests;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

import java.io.File;

import org.junit.Test;

public class TestNGPublishTest {

	@Test
	public void publishStoresMethodsAndGroups() throws Exception {
		ReportCategory category = new TestNGPlugin().getReportCategory();
		// Three methods in one class end PASS, FAIL and SKIP. Only b() carries an exception, and
		// a() is listed under the group "fast".
		File db = ReportTests.publish(category, "**/testng-results.xml", "testng-results.xml",
				"<testng-results><suite name='S'><groups><group name='fast'><method signature='a()' name='a' class='com.x.ATest'/></group></groups>"
						+ "<test name='T'><class name='com.x.ATest'>"
						+ "<test-method status='PASS' signature='a()' name='a' duration-ms='3'/>"
						+ "<test-method status='FAIL' signature='b()' name='b' duration-ms='4'><exception class='java.lang.AssertionError'><message>expected 1</message></exception></test-method>"
						+ "<test-method status='SKIP' signature='c()' name='c' duration-ms='0'/>"
						+ "</class></test></suite></testng-results>");
		assertEquals("{FAIL=1, PASS=1, SKIP=1}", ReportTests.count(category, db, "methods", "status"));
		// The two methods without an exception are counted under an empty message, and b() is
		// counted under its exception text.
		assertEquals("{=2, expected 1=1}", ReportTests.count(category, db, "methods", "exceptionMessage"));
		assertEquals("{fast=1}", ReportTests.count(category, db, "groups", "groupName"));
	}
}
