/*
 * Turns each test case element selected by the subclass's XPath into one data row:
 * processCurrentElement reads the element and destination row from the shared GeneratorContext,
 * and subclasses extract suite, test name, status, duration and message lists that are written
 * with run counters.
 */
package com.welremex.quickbuild.plugin.report.xunit.generator;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.generator.xpath.XPathProcessor;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

import java.util.List;

import org.dom4j.Element;

public abstract class AbstractTestProcessor extends XPathProcessor {
	private static final long serialVersionUID = 1L;

	@Override
	public String getRootXPath() {
		return getXPathOfTestCase();
	}

	protected abstract String getXPathOfTestCase();

	public AbstractTestProcessor(ReportCategory category) {
		super(category);
		setId("parseTestReport");
	}

	@Override
	protected void processCurrentElement() {

		GeneratorContext context = GeneratorContext.getContext();
		Element node = context.getCurrentElement();
		DataRow row = context.getDestRow();

		row.setValue("suiteName", getSuiteName(node));
		row.setValue("testName", getTestName(node));
		TestStatus status = getStatus(node);
		// A missing status counts as SKIP, so the row always holds one of the three enum names.
		if (status == null) {
			status = TestStatus.SKIP;
		}
		
		row.setValue("status", status.name());
		
		row.setValue("duration", getDuration(node));
		row.setValue("errorTypes", getErrorTypes(node));
		row.setValue("errorMessages", getErrorMessages(node));
		row.setValue("messages", getMessages(node));
		
		// Each row starts as one run; exactly one of passedRuns, failedRuns or skippedRuns is set
		// to 1 and the other two are not written here, leaving TestDuplicateRule to add to them
		// when duplicates merge. Example: a failing case gives totalRuns 1 and failedRuns 1.
		row.setValue("totalRuns", 1);
		
		switch (status) {
		case PASS:
			row.setValue("passedRuns", 1);
			break;
		case FAIL:
			row.setValue("failedRuns", 1);
			break;
		default:
			// SKIP
			row.setValue("skippedRuns", 1);
			break;
		}

	}

	protected abstract String getSuiteName(Element node);

	protected abstract String getTestName(Element node);

	protected abstract TestStatus getStatus(Element node);

	protected abstract long getDuration(Element node);

	protected abstract List<String> getErrorTypes(Element node);

	protected abstract List<String> getErrorMessages(Element node);
	
	protected abstract List<String> getMessages(Element node);

}
