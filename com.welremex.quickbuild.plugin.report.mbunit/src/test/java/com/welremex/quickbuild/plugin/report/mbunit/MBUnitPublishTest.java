/*
 * Publishes one MBUnit XML result and checks the stored runs and fixtures tables.
 */
package com.welremex.quickbuild.plugin.report.mbunit;

import static org.junit.Assert.assertEquals;

import com.welremex.quickbuild.plugin.report.engine.ReportTests;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

import java.io.File;

import org.junit.Test;

public class MBUnitPublishTest {

	@Test
	public void publishStoresRunsAndFixtures() throws Exception {
		ReportCategory category = new MBUnitPlugin().getReportCategory();
		// The fixture CalcTest sits under namespace Calc in assembly Calc.Tests and holds three
		// runs whose result attributes are success, failure and ignore.
		File db = ReportTests.publish(category, "*.xml", "mbunit.xml",
				"<report-result><assemblies><assembly name='Calc.Tests'><namespaces><namespace name='Calc'><namespaces/><fixtures>"
						+ "<fixture name='CalcTest'><runs>"
						+ "<run name='Adds' result='success' duration='0.01' assert-count='1'/>"
						+ "<run name='Divides' result='failure' duration='0.02'><exception type='AssertionException'><message>Expected 2</message></exception></run>"
						+ "<run name='Later' result='ignore'/>"
						+ "</runs></fixture></fixtures></namespace></namespaces></assembly></assemblies></report-result>");
		// Each result attribute is expected to yield one row: success as PASS, failure as FAIL and
		// ignore as IGNORE.
		assertEquals("{FAIL=1, IGNORE=1, PASS=1}", ReportTests.count(category, db, "runs", "status"));
		assertEquals("{CalcTest=1}", ReportTests.count(category, db, "fixtures", "fixtureName"));
	}
}
