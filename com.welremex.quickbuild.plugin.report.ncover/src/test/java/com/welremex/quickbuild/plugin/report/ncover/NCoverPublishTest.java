/*
 * Publishes one NCover coverage XML and checks the methods and classes tables.
 */
package com.welremex.quickbuild.plugin.report.ncover;

import static org.junit.Assert.assertEquals;

import com.welremex.quickbuild.plugin.report.engine.ReportTests;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

import java.io.File;

import org.junit.Test;

public class NCoverPublishTest {

	@Test
	public void publishStoresNCoverMethods() throws Exception {
		ReportCategory category = new NCoverPlugin().getReportCategory();
		// The input has one class with three methods, Add, Div and Unused, and each method carries
		// its own sequence points.
		File db = ReportTests.publish(category, "*.xml", "coverage.xml",
				"<coverage profilerVersion='3.4' driverVersion='3.0'><doc id='1' url='C:\\src\\Calc.cs'/>"
						+ "<module name='Calc.dll' assembly='Calc'><class signature='Ns.Calc'>"
						+ "<method signature='Add(int,int)' vc='2' cc='1'><seqpnt vc='2' l='3' el='3' fl='65536' doc='1'/></method>"
						+ "<method signature='Div(int,int)' vc='1' cc='2'><seqpnt vc='1' l='5' el='5' fl='65536' doc='1'/><seqpnt vc='0' l='8' el='9' fl='65536' doc='1'/>"
						+ "<seqpnt vc='1' l='5' el='5' fl='131072' doc='1'/><seqpnt vc='0' l='5' el='5' fl='131072' doc='1'/></method>"
						+ "<method signature='Unused()' vc='0' cc='1'><seqpnt vc='0' l='12' el='12' fl='65536' doc='1'/></method>"
						+ "</class></module></coverage>");
		// Expects one method with vsp 0 and two methods with vsp 1.
		assertEquals("{0=1, 1=2}", ReportTests.count(category, db, "methods", "vsp"));
		// The class signature in the input is Ns.Calc, while the expected className is Calc.
		assertEquals("{Calc=1}", ReportTests.count(category, db, "classes", "className"));
		// A vm of 2 matches the number of methods whose vc attribute is above zero, which are Add
		// and Div.
		assertEquals("{2=1}", ReportTests.count(category, db, "classes", "vm"));
	}
}
