/*
 * Publishes hand-written JaCoCo XML through ReportTests into a category database, then counts the
 * distinct values of one column in a stored report. Before each publish, the known source paths
 * are placed in GeneratorContext under JAVA_SOURCE_PATHS. The first test checks line and branch
 * counts per class and method names built from descriptors. The second checks that two same-named
 * source files in different packages each resolve to their own path.
 */
package com.welremex.quickbuild.plugin.report.jacoco;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.Sets;
import com.welremex.quickbuild.plugin.report.engine.ReportTests;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

import java.io.File;

import org.junit.Test;

public class JacocoPublishTest {

	@Test
	public void publishStoresJacocoCounters() throws Exception {
		ReportCategory category = new JacocoPlugin().getReportCategory();
		// The path set lets published file rows be matched to a source path.
		GeneratorContext.getContext().put(JacocoPublisher.JAVA_SOURCE_PATHS, Sets.newHashSet("src/main/java/com/x/Calc.java"));
		// The same counters are reused for the Calc class and for Calc.java, so the class totals
		// and the file totals agree.
		String calcCounters = "<counter type='INSTRUCTION' missed='2' covered='8'/><counter type='BRANCH' missed='1' covered='1'/>"
				+ "<counter type='LINE' missed='1' covered='3'/><counter type='COMPLEXITY' missed='1' covered='2'/><counter type='METHOD' missed='0' covered='2'/>";
		File db = ReportTests.publish(category, "**/jacoco.xml", "target/site/jacoco/jacoco.xml",
				"<report name='calc'><sessioninfo id='s' start='1' dump='2'/><package name='com/x'>"
						+ "<class name='com/x/Calc' sourcefilename='Calc.java'>"
						+ "<method name='add' desc='(II)I' line='3'><counter type='INSTRUCTION' missed='0' covered='4'/><counter type='LINE' missed='0' covered='1'/><counter type='METHOD' missed='0' covered='1'/></method>"
						+ "<method name='div' desc='(II)I' line='5'><counter type='INSTRUCTION' missed='2' covered='4'/><counter type='BRANCH' missed='1' covered='1'/><counter type='LINE' missed='1' covered='2'/><counter type='METHOD' missed='0' covered='1'/></method>"
						+ calcCounters + "<counter type='CLASS' missed='0' covered='1'/></class>"
						+ "<class name='com/x/Unused' sourcefilename='Unused.java'><method name='run' desc='()V' line='2'><counter type='INSTRUCTION' missed='3' covered='0'/><counter type='LINE' missed='1' covered='0'/><counter type='METHOD' missed='1' covered='0'/></method>"
						+ "<counter type='INSTRUCTION' missed='3' covered='0'/><counter type='LINE' missed='1' covered='0'/><counter type='METHOD' missed='1' covered='0'/><counter type='CLASS' missed='1' covered='0'/></class>"
						+ "<sourcefile name='Calc.java'><line nr='3' mi='0' ci='4' mb='0' cb='0'/><line nr='5' mi='0' ci='2' mb='1' cb='1'/><line nr='6' mi='0' ci='1' mb='0' cb='0'/><line nr='8' mi='2' ci='0' mb='0' cb='0'/>" + calcCounters + "</sourcefile>"
						+ "<sourcefile name='Unused.java'><line nr='2' mi='3' ci='0' mb='0' cb='0'/><counter type='LINE' missed='1' covered='0'/></sourcefile>"
						+ "</package></report>");
		// The result maps each value to how many rows hold it. Calc's LINE counter has covered 3
		// and Unused's has covered 0, giving one class each.
		assertEquals("{0=1, 3=1}", ReportTests.count(category, db, "classes", "lineCovered"));
		// Calc's BRANCH counter has covered 1. Unused has no BRANCH counter, and its row holds 0.
		assertEquals("{0=1, 1=1}", ReportTests.count(category, db, "classes", "branchCovered"));
		assertEquals("{add(int, int)=1, div(int, int)=1, run()=1}", ReportTests.count(category, db, "methods", "methodName"));
	}

	@Test
	public void sourceFileRowLinksTheFileOfItsOwnPackage() throws Exception {
		ReportCategory category = new JacocoPlugin().getReportCategory();
		// Both paths end in Util.java and differ only in the package directory.
		GeneratorContext.getContext().put(JacocoPublisher.JAVA_SOURCE_PATHS, Sets.newHashSet("src/com/x/Util.java", "src/com/y/Util.java"));
		File db = ReportTests.publish(category, "*.xml", "jacoco.xml", "<report name='r'>"
				+ "<package name='com/x'><sourcefile name='Util.java'><counter type='LINE' missed='0' covered='1'/></sourcefile></package>"
				+ "<package name='com/y'><sourcefile name='Util.java'><counter type='LINE' missed='1' covered='0'/></sourcefile></package></report>");
		// Each package's Util.java row gets the path under its own package, so each path is
		// counted once.
		assertEquals("{src/com/x/Util.java=1, src/com/y/Util.java=1}", ReportTests.count(category, db, "files", "fileName"));
	}
}
