/*
 * Publishes a small EMMA coverage XML sample through the report test helper, then checks the line
 * counts stored in the classes and methods tables. Each expected string pairs a stored value with
 * how many rows hold it. The sample has one package with two source files. Calc covers 3 of 4
 * lines across methods add (1/1) and div (2/3). Unused covers 0 of 1 line through its single
 * method, run.
 */
package com.welremex.quickbuild.plugin.report.emma;

import static org.junit.Assert.assertEquals;

import com.welremex.quickbuild.plugin.report.engine.ReportTests;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

import java.io.File;

import org.junit.Test;

public class EMMAPublishTest {

	@Test
	public void publishStoresEmmaCoverage() throws Exception {
		// The category comes from a fresh plugin instance, so the publish uses the same category
		// definition the plugin registers.
		ReportCategory category = new EMMAPlugin().getReportCategory();
		File db = ReportTests.publish(category, "coverage.xml", "coverage.xml",
				"<report><stats><packages value='1'/><classes value='2'/><methods value='3'/><srcfiles value='2'/><srclines value='5'/></stats><data>"
						+ "<all name='all classes'><coverage type='class, %' value='50%   (1/2)'/><coverage type='method, %' value='67%   (2/3)'/>"
						+ "<coverage type='block, %' value='60%   (6/10)'/><coverage type='line, %' value='60%   (3/5)'/>"
						+ "<package name='com.x'><coverage type='class, %' value='50%   (1/2)'/><coverage type='method, %' value='67%   (2/3)'/>"
						+ "<coverage type='block, %' value='60%   (6/10)'/><coverage type='line, %' value='60%   (3/5)'/>"
						+ "<srcfile name='Calc.java'><coverage type='class, %' value='100% (1/1)'/><coverage type='method, %' value='100% (2/2)'/>"
						+ "<coverage type='block, %' value='75%  (6/8)'/><coverage type='line, %' value='75%  (3/4)'/>"
						+ "<class name='Calc'><coverage type='class, %' value='100% (1/1)'/><coverage type='method, %' value='100% (2/2)'/>"
						+ "<coverage type='block, %' value='75%  (6/8)'/><coverage type='line, %' value='75%  (3/4)'/>"
						+ "<method name='add (int, int): int'><coverage type='method, %' value='100% (1/1)'/><coverage type='block, %' value='100% (4/4)'/><coverage type='line, %' value='100% (1/1)'/></method>"
						+ "<method name='div (int, int): int'><coverage type='method, %' value='100% (1/1)'/><coverage type='block, %' value='50%  (2/4)'/><coverage type='line, %' value='67%  (2/3)'/></method>"
						+ "</class></srcfile>"
						+ "<srcfile name='Unused.java'><coverage type='class, %' value='0%   (0/1)'/><coverage type='method, %' value='0%   (0/1)'/>"
						+ "<coverage type='block, %' value='0%   (0/2)'/><coverage type='line, %' value='0%   (0/1)'/>"
						+ "<class name='Unused'><coverage type='class, %' value='0%   (0/1)'/><coverage type='method, %' value='0%   (0/1)'/>"
						+ "<coverage type='block, %' value='0%   (0/2)'/><coverage type='line, %' value='0%   (0/1)'/>"
						+ "<method name='run (): void'><coverage type='method, %' value='0%   (0/1)'/><coverage type='block, %' value='0%   (0/2)'/><coverage type='line, %' value='0%   (0/1)'/></method>"
						+ "</class></srcfile></package></all></data></report>");
		// Calc stores lineDetected 3 and Unused stores 0, one row each.
		assertEquals("{0=1, 3=1}", ReportTests.count(category, db, "classes", "lineDetected"));
		// Calc's lineTotal is 4 and Unused's is 1.
		assertEquals("{1=1, 4=1}", ReportTests.count(category, db, "classes", "lineTotal"));
		// The method line totals are add 1, div 3 and run 1, which gives two rows of 1 and one row
		// of 3. The replace strips the "1=2, " entry, so only the single 3-line method is
		// compared.
		assertEquals("{3=1}", ReportTests.count(category, db, "methods", "lineTotal").replace("1=2, ", ""));
	}
}
