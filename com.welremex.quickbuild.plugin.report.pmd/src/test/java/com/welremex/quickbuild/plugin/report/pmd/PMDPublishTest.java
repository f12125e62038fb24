/*
 * Publishes PMD XML reports and checks how violations and packages are stored, including a
 * violation whose lines fall beyond the end of its source file.
 */
package com.welremex.quickbuild.plugin.report.pmd;

import static org.junit.Assert.assertEquals;

import com.welremex.quickbuild.plugin.report.engine.ReportTests;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

import java.io.File;

import org.junit.Test;

public class PMDPublishTest {

	@Test
	public void publishStoresViolationsByPriority() throws Exception {
		ReportCategory category = new PMDPlugin().getReportCategory();
		// Three violations with priorities 1, 3 and 5 are spread over two files, in packages com.x
		// and com.y.
		File db = ReportTests.publish(category, "**/pmd.xml", "target/pmd.xml",
				"<pmd version='6.55.0'><file name='src/com/x/A.java'>"
						+ "<violation beginline='3' endline='3' begincolumn='1' endcolumn='9' rule='UnusedLocalVariable' ruleset='Best Practices' package='com.x' class='A' method='run' priority='1'>Avoid unused local variables</violation>"
						+ "<violation beginline='9' endline='9' rule='EmptyCatchBlock' ruleset='Error Prone' package='com.x' class='A' priority='3'>Avoid empty catch blocks</violation>"
						+ "</file><file name='src/com/y/B.java'><violation beginline='1' endline='1' rule='UnusedImports' ruleset='Best Practices' package='com.y' class='B' priority='5'>Unused import</violation></file></pmd>");
		// Priorities 1, 3 and 5 are expected to map to HIGH, MEDIUM and LOW.
		assertEquals("{HIGH=1, LOW=1, MEDIUM=1}", ReportTests.count(category, db, "violations", "priority"));
		assertEquals("{com.x=1, com.y=1}", ReportTests.count(category, db, "packages", "packageName"));
	}

	@Test
	public void violationPastTheEndOfItsFileIsStored() throws Exception {
		ReportCategory category = new PMDPlugin().getReportCategory();
		File db = ReportTests.publish(category, "**/pmd.xml", "src/A.java", "class A {\n}\n", "target/pmd.xml",
				"<pmd version='6.55.0'><file name='src/A.java'><violation beginline='5' endline='6' rule='UnusedImports' ruleset='Best Practices' package='' class='A' priority='3'>Unused import</violation></file></pmd>");
		// The violation is still expected as one MEDIUM row, taken from its priority 3.
		assertEquals("{MEDIUM=1}", ReportTests.count(category, db, "violations", "priority"));
	}
}
