/*
 * Publishes small CPD XML reports through the CPD category and counts values in the stored
 * duplications report, checking the line and token counts and that Windows drive-letter paths are
 * read.
 */
package com.welremex.quickbuild.plugin.report.cpd;

import static org.junit.Assert.assertEquals;

import com.welremex.quickbuild.plugin.report.engine.ReportTests;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

import java.io.File;

import org.junit.Test;

public class CPDPublishTest {

	@Test
	public void publishStoresDuplications() throws Exception {
		ReportCategory category = new CPDPlugin().getReportCategory();
		File db = ReportTests.publish(category, "cpd.xml", "cpd.xml",
				"<pmd-cpd><duplication lines='12' tokens='80'><file line='3' path='src/A.java'/><file line='40' path='src/B.java'/>"
						+ "<codefragment><![CDATA[int a = 1;]]></codefragment></duplication>"
						+ "<duplication lines='6' tokens='50'><file line='5' path='src/C.java'/><file line='9' path='src/C.java'/><file line='20' path='src/D.java'/>"
						+ "<codefragment>x++;</codefragment></duplication></pmd-cpd>");
		// Each duplication gives one row whatever its number of places, so each line count appears
		// once.
		assertEquals("{12=1, 6=1}", ReportTests.count(category, db, "duplications", "lines"));
		assertEquals("{50=1, 80=1}", ReportTests.count(category, db, "duplications", "tokens"));
	}

	@Test
	public void publishReadsBackWindowsPaths() throws Exception {
		ReportCategory category = new CPDPlugin().getReportCategory();
		// Drive-letter paths such as C:/src/A.java must still publish; a count of one row shows
		// the duplication was stored.
		File db = ReportTests.publish(category, "cpd.xml", "cpd.xml",
				"<pmd-cpd><duplication lines='12' tokens='80'><file line='3' path='C:/src/A.java'/><file line='40' path='C:/src/B.java'/>"
						+ "<codefragment>x++;</codefragment></duplication></pmd-cpd>");
		assertEquals("{12=1}", ReportTests.count(category, db, "duplications", "lines"));
	}
}
