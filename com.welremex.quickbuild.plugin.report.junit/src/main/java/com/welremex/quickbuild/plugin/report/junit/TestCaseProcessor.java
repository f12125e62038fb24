/*
 * Turns one XML test result file into report rows, one per test case. processResource adds a row
 * for each testcase element, then one for each ignored-testcase element, and passes each to
 * processElement. processElement fills in names, duration, error and failure text, a status and
 * run counters. Ignored test cases are always treated as skipped; for ordinary ones, isSkippedTest
 * decides.
 */
package com.welremex.quickbuild.plugin.report.junit;

import com.google.common.base.Strings;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorResource;
import com.welremex.quickbuild.plugin.report.engine.generator.xpath.XPathProcessor;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;

import java.util.List;
import java.util.Locale;

import org.dom4j.Document;
import org.dom4j.Element;

public class TestCaseProcessor extends XPathProcessor {

	private static final long serialVersionUID = 1L;

	public TestCaseProcessor(ReportCategory category) {
		super(category);
	}

	@Override
	protected void processResource(GeneratorResource resource) {
		Document doc = XMLHelper.readXML(resource.getFile());

		XMLHelper.fixNamespaces(doc);

		List<Element> nodes = (List) doc.selectNodes("//testcase");

		DataReport report = getContext().getDestReport();

		for (Element each : nodes) {
			DataRow row = report.addRow();
			processElement(each, row, isSkippedTest(each));
		}
		
		nodes = (List) doc.selectNodes("//ignored-testcase");
		for (Element each : nodes) {
			DataRow row = report.addRow();
			processElement(each, row, true);
		}
	}
	
	/**
	 * A test counts as skipped if it has a skipped child element or a status attribute equal to
	 * "notrun" in any letter case, e.g. status="NotRun".
	 */
	static boolean isSkippedTest(Element e) {
		if (e.element("skipped") != null) 
			return true;
		
		String status = e.attributeValue("status");
		return !Strings.isNullOrEmpty(status) && "notrun".equalsIgnoreCase(status);
	}
	
	void processElement(Element each, DataRow row, boolean isSkipped) {

		String className = each.attributeValue("classname");
		String[] tokens = ReportUtils.splitClassName(className);
		String packageName = tokens[0];
		className = tokens[1];
		row.setValue("packageName", packageName);
		row.setValue("className", className);

		row.setValue("testName", each.valueOf("./@name"));
		// The time attribute is multiplied by 1000 inside the XPath expression, so time="1.25" is
		// parsed as the duration string "1250" with the US locale.
		row.setValue("duration", DataTypes.DURATION.fromString(each.valueOf("./@time * 1000"), null, Locale.US));

		String errorMessage = each.valueOf("./error");
		row.setValue("errorMessage", errorMessage);

		String errorType = each.valueOf("./error/@type");
		row.setValue("errorType", errorType);

		String failureMessage = each.valueOf("./failure");
		row.setValue("failureMessage", failureMessage);

		String failureType = each.valueOf("./failure/@type");
		row.setValue("failureType", failureType);

		// Precedence is skip, then error, then failure, then pass. A skipped test with an error
		// element stays SKIP, and a test with both error and failure text is ERROR.
		JUnitHelper.Status status;
		if (isSkipped) 
			status = JUnitHelper.Status.SKIP;
		else if (!Strings.isNullOrEmpty(errorType)
				|| !Strings.isNullOrEmpty(errorMessage))
			status = JUnitHelper.Status.ERROR;
		else if (!Strings.isNullOrEmpty(failureType)
				|| !Strings.isNullOrEmpty(failureMessage))
			status = JUnitHelper.Status.FAILURE;
		else
			status = JUnitHelper.Status.PASS;
		
		row.setValue("status", status.name());
		row.setValue("sysout", each.valueOf("./system-out"));
		row.setValue("syserr", each.valueOf("./system-err"));
		row.setValue("totalRuns", 1);

		// SKIP sets neither counter, so a skipped row counts only toward totalRuns.
		switch (status) {
		case PASS:
			row.setValue("passedRuns", 1);
			break;
		case ERROR:
		case FAILURE:
			row.setValue("failedRuns", 1);			
		}
		
		// Unlike the sysout and syserr columns, which read the test case's own children, this flag
		// checks the parent element's system-out and system-err for non-empty text.
		row.setValue("hasSysout", Boolean.valueOf(each.valueOf("boolean(string(../system-out) != '' or string(../system-err) != '')")));
		
	}

}
