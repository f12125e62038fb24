/*
 * Publishes a Cobertura report with one package holding two classes, then checks the class,
 * package and method rows.
 */
package com.welremex.quickbuild.plugin.report.cobertura;

import static org.junit.Assert.assertEquals;

import com.welremex.quickbuild.plugin.report.engine.ReportTests;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

import java.io.File;

import org.junit.Test;

public class CoberturaPublishTest {

	@Test
	public void publishStoresClassCoverage() throws Exception {
		ReportCategory category = new CoberturaPlugin().getReportCategory();
		// The same line block is used twice below, once inside the method div and once directly
		// under the class Calc.
		String lines = "<lines><line number='3' hits='2' branch='false'/><line number='5' hits='1' branch='true' condition-coverage='50% (1/2)'/>"
				+ "<line number='6' hits='1' branch='false'/><line number='8' hits='0' branch='false'/></lines>";
		File db = ReportTests.publish(category, "coverage.xml", "coverage.xml",
				"<coverage line-rate='0.6' branch-rate='0.5' lines-covered='3' lines-valid='5' branches-covered='1' branches-valid='2' complexity='1.5' version='2.1.1' timestamp='1'>"
						+ "<sources><source>src</source></sources><packages><package name='com.x' line-rate='0.6' branch-rate='0.5' complexity='1.5'><classes>"
						+ "<class name='com.x.Calc' filename='com/x/Calc.java' line-rate='0.75' branch-rate='0.5' complexity='2'><methods>"
						+ "<method name='div' signature='(II)I' line-rate='0.75' branch-rate='0.5'>" + lines + "</method></methods>" + lines + "</class>"
						+ "<class name='com.x.Unused' filename='com/x/Unused.java' line-rate='0' branch-rate='1' complexity='1'><methods/>"
						+ "<lines><line number='2' hits='0' branch='false'/></lines></class>"
						+ "</classes></package></packages></coverage>");
		// Calc's four lines have hits 2, 1, 1 and 0, so 3 are covered, and Unused's only line has
		// 0 hits. The 3 also shows the lines repeated under the method are not counted again.
		assertEquals("{0=1, 3=1}", ReportTests.count(category, db, "classes", "linesDetected"));
		assertEquals("{0=1, 1=1}", ReportTests.count(category, db, "classes", "branchesDetected"));
		assertEquals("{com.x=1}", ReportTests.count(category, db, "packages", "packageName"));
		assertEquals("{div (int,int) : int=1}", ReportTests.count(category, db, "methods", "methodName"));
	}
}
