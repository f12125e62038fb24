/*
 * Publishes one NUnit result file and checks the stored tests and namespaces tables.
 */
package com.welremex.quickbuild.plugin.report.nunit;

import static org.junit.Assert.assertEquals;

import com.welremex.quickbuild.plugin.report.engine.ReportTests;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

import java.io.File;

import org.junit.Test;

public class NUnitPublishTest {

	@Test
	public void publishStoresTestsAndNamespaces() throws Exception {
		ReportCategory category = new NUnitPlugin().getReportCategory();
		// The test cases are nested two test-suite levels deep, and each name is a dotted path
		// ending in the method name.
		File db = ReportTests.publish(category, "*.xml", "TestResult.xml",
				"<test-results name='t.dll' total='3' failures='1' not-run='1'><test-suite name='t.dll'><results>"
						+ "<test-suite name='CalcTest'><results>"
						+ "<test-case name='Ns.One.CalcTest.Adds' executed='True' success='True' time='0.010' asserts='1'/>"
						+ "<test-case name='Ns.One.CalcTest.Divides' executed='True' success='False' time='0.020'><failure><message>Expected 2</message><stack-trace>at Divides</stack-trace></failure></test-case>"
						+ "<test-case name='Ns.One.CalcTest.Later' executed='False'><reason><message>ignored</message></reason></test-case>"
						+ "</results></test-suite></results></test-suite></test-results>");
		// The three cases are executed True with success True, executed True with success False,
		// and executed False; they are expected as PASS, FAIL and SKIP.
		assertEquals("{FAIL=1, PASS=1, SKIP=1}", ReportTests.count(category, db, "tests", "status"));
		// A single Ns.One row is expected for the three cases, whose names all begin with
		// Ns.One.CalcTest.
		assertEquals("{Ns.One=1}", ReportTests.count(category, db, "namespaces", "namespace"));
	}
}
