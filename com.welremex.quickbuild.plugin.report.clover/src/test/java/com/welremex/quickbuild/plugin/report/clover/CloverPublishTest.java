/*
 * Publishes a small Clover report into the Clover category and checks the stored rows. The report
 * has one package, two files and two classes.
 */
package com.welremex.quickbuild.plugin.report.clover;

import static org.junit.Assert.assertEquals;

import com.welremex.quickbuild.plugin.report.engine.ReportTests;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

import java.io.File;

import org.junit.Test;

public class CloverPublishTest {

	@Test
	public void publishStoresPackagesFilesAndClasses() throws Exception {
		ReportCategory category = new CloverPlugin().getReportCategory();
		// The project metrics element gives totals only; the rows checked below come from the
		// package, file and class elements.
		File db = ReportTests.publish(category, "clover.xml", "clover.xml",
				"<coverage generated='1' clover='4.4.1'><project timestamp='1' name='p'>"
						+ "<metrics statements='7' coveredstatements='5' conditionals='2' coveredconditionals='1' methods='3' coveredmethods='2' elements='12' coveredelements='8' complexity='4' loc='30' ncloc='20' packages='1' files='2' classes='2'/>"
						+ "<package name='com.x'><metrics statements='7' coveredstatements='5' methods='3' coveredmethods='2'/>"
						+ "<file name='Calc.java' path='/src/com/x/Calc.java'><metrics statements='6' coveredstatements='5' methods='2' coveredmethods='2'/>"
						+ "<class name='Calc'><metrics statements='6' coveredstatements='5' conditionals='2' coveredconditionals='1' methods='2' coveredmethods='2' complexity='3'/></class>"
						+ "<line num='3' count='2' type='stmt'/><line num='5' truecount='1' falsecount='0' type='cond'/></file>"
						+ "<file name='Unused.java' path='/src/com/x/Unused.java'><metrics statements='1' coveredstatements='0' methods='1' coveredmethods='0'/>"
						+ "<class name='Unused'><metrics statements='1' coveredstatements='0' methods='1' coveredmethods='0' complexity='1'/></class></file>"
						+ "</package></project></coverage>");
		// Each expected string maps a distinct column value to its row count. Calc has 5 covered
		// statements and Unused has 0, one class each.
		assertEquals("{0=1, 5=1}", ReportTests.count(category, db, "classes", "coveredStatements"));
		// The replace drops the directory prefix, so only the two file names are compared.
		assertEquals("{Calc.java=1, Unused.java=1}", ReportTests.count(category, db, "files", "fileName").replace("/src/com/x/", ""));
		// The single package row takes its 5 covered statements from the package's own metrics
		// element.
		assertEquals("{5=1}", ReportTests.count(category, db, "packages", "coveredStatements"));
	}
}
