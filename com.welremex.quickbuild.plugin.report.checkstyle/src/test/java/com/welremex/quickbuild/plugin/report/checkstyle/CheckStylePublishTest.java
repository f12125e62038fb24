package com.welremex.quickbuild.plugin.report.checkstyle;

import static org.junit.Assert.assertEquals;

import com.welremex.quickbuild.plugin.report.engine.ReportTests;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

import java.io.File;

import org.junit.Test;

public class CheckStylePublishTest {

	@Test
	public void publishStoresViolationsBySeverity() throws Exception {
		ReportCategory category = new CheckStylePlugin().getReportCategory();
		File db = ReportTests.publish(category, "**/checkstyle-result.xml", "target/checkstyle-result.xml",
				"<checkstyle version='10.0'><file name='src/A.java'>"
						+ "<error line='3' column='5' severity='error' message='Missing javadoc' source='com.puppycrawl.JavadocCheck'/>"
						+ "<error line='7' severity='warning' message='Line is longer than 100' source='com.puppycrawl.LineLengthCheck'/>"
						+ "</file><file name='src/B.java'><error line='1' severity='info' message='Unused import' source='com.puppycrawl.UnusedImportsCheck'/></file>"
						+ "<file name='src/C.java'/></checkstyle>");
		// Each error element gives one violation row, so the error, warning and info entries count
		// once each.
		assertEquals("{error=1, info=1, warning=1}", ReportTests.count(category, db, "violations", "severity"));
		// src/A.java, with the error and warning entries, has highs 1; src/B.java, with only an
		// info entry, has highs 0; src/C.java, with no errors, is not among the counted values.
		assertEquals("{0=1, 1=1}", ReportTests.count(category, db, "files", "highs"));
	}
}
