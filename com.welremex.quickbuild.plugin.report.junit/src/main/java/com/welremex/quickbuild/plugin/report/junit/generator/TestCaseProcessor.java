/*
 * Turns each JUnit XML resource into rows of the destination report, one row per test.
 * processResource reads the document with the reader from createReader, which defaults to
 * JUnitXMLResourceReader. It then adds rows in a fixed order: every testcase element, then each
 * error and failure attached directly to a testsuite, then every ignored-testcase. Test cases go
 * through processElement, which derives the status from skip markers and error or failure
 * children. Suite-level problems go through processErrorTestsuite, which builds a placeholder test
 * named <no name>.
 */
package com.welremex.quickbuild.plugin.report.junit.generator;

import com.google.common.base.Strings;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.ResourceReader;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorResource;
import com.welremex.quickbuild.plugin.report.engine.generator.reader.XMLResourceReader;
import com.welremex.quickbuild.plugin.report.engine.generator.xpath.XPathProcessor;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.plugin.report.junit.JUnitHelper;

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
	protected XMLResourceReader createDefaultReader() {
		return new JUnitXMLResourceReader();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void processResource(GeneratorResource resource) {
		// With no reader, the resource is skipped and no rows are added.
		ResourceReader<Document> reader = (ResourceReader<Document>) createReader();
		if (reader == null)
			return;
		
		GeneratorContext context = getContext();
		context.setResource(resource);
		
		try {
			if (getLogger().isDebugEnabled())
				getLogger().debug("Start opening original document");
			
			Document doc = reader.read();
			// Returning here still runs the finally block, so the reader is closed.
			if (doc == null)
				return;

			// Process test cases
			List<Element> nodes = (List) doc.selectNodes("//testcase");
			DataReport report = getContext().getDestReport();
			for (Element each: nodes) {
				DataRow row = report.addRow();
				processElement(each, row, isSkippedTest(each));
			}
			// an error on the test suite itself is recorded as an error row
			nodes = (List) doc.selectNodes("//testsuite/error");
			for (Element each: nodes) {
				DataRow row = report.addRow();
				processErrorTestsuite(row, each, JUnitHelper.Status.ERROR);
			}
			
			// a failure on the test suite itself is recorded as a failure row
			nodes = (List) doc.selectNodes("//testsuite/failure");
			for (Element each: nodes) {
				DataRow row = report.addRow();
				processErrorTestsuite(row, each, JUnitHelper.Status.FAILURE);
			}
			
			// ignored tests are processed as skipped
			nodes = (List) doc.selectNodes("//ignored-testcase");
			for (Element each: nodes) {
				DataRow row = report.addRow();
				processElement(each, row, true);
			}			
		} finally {
			reader.close();
		}		
	}
	
	/**
	 * A skipped child element takes priority. Otherwise status="NotRun" or "notrun" both match,
	 * since the comparison ignores case.
	 */
	static boolean isSkippedTest(Element e) {
    	if (e.element("skipped") != null) {
    		return true;
    	} else {
        	// a status attribute of "notrun" also marks a skipped test
    		String status = e.attributeValue("status");
        	return !Strings.isNullOrEmpty(status) && "notrun".equalsIgnoreCase(status);
    	}
	}
	
	void processElement(Element each, DataRow row, boolean isSkipped) {
		String className = each.attributeValue("classname");
		// tokens[0] is stored as the package and tokens[1] as the simple class name.
		String[] tokens = ReportUtils.splitClassName(className);
		
		String packageName = tokens[0];
		className = tokens[1];
		
		row.setValue("packageName", packageName);
		row.setValue("className", className);
		row.setValue("testName", each.valueOf("./@name"));
		// The XPath multiplies the time attribute by 1000, so time="1.5" gives the string "1500",
		// which is parsed with the US locale.
		row.setValue("duration", DataTypes.DURATION.fromString(each.valueOf("./@time * 1000"), null, Locale.US));

		// A missing error or failure child gives an empty string here, not null.
		String errorMessage = each.valueOf("./error");
		row.setValue("errorMessage", errorMessage);
		
		String errorType = each.valueOf("./error/@type");
		row.setValue("errorType", errorType);

		String failureMessage = each.valueOf("./failure");
		row.setValue("failureMessage", failureMessage);
		
		String failureType = each.valueOf("./failure/@type");		
		row.setValue("failureType", failureType);
		
		
		JUnitHelper.Status status;
		// Precedence is skip, then error, then failure. A test with both an error and a failure
		// child is ERROR, and a skipped test with an error child is still SKIP.
		if (isSkipped)
			status = JUnitHelper.Status.SKIP;
		else if (Strings.isNullOrEmpty(errorType) && Strings.isNullOrEmpty(errorMessage))
			if (Strings.isNullOrEmpty(failureType) && Strings.isNullOrEmpty(failureMessage))
				status = JUnitHelper.Status.PASS;
			else
				status = JUnitHelper.Status.FAILURE;
		else
			status = JUnitHelper.Status.ERROR;
		row.setValue("status", status.name());

		row.setValue("sysout", each.valueOf("./system-out"));
		row.setValue("syserr", each.valueOf("./system-err"));
		
		String hostname = each.valueOf("../@hostname");
		row.setValue("hostName", hostname);
		// Every test case counts as one run; skipped tests add to neither passedRuns nor
		// failedRuns.
		row.setValue("totalRuns", 1);
		switch(status) {
		case PASS:
			row.setValue("passedRuns", 1);
			break;
		case ERROR:
		case FAILURE:
			row.setValue("failedRuns", 1);
			break;
		default:
			break;
		}

		// The flag is set when the enclosing element, not the testcase itself, has non-empty
		// system-out or system-err.
		row.setValue("hasSysout", Boolean.valueOf(each.valueOf("boolean(string(../system-out) != '' or string(../system-err) != '')")));
	}
	
	private void processErrorTestsuite(DataRow row, Element errorElement, JUnitHelper.Status status) {
		// The parent is the testsuite element that holds this error or failure.
		Element testsuite = errorElement.getParent();
		String name = testsuite.attributeValue("name");
		// The "name" attribute may hold the full class name while the package 
		// attribute is missing or empty, so fall back to the package attribute 
		// only when no package can be taken from the name.
		String packageName = ReportUtils.getPackageNameFromClassName(name);
		if (Strings.isNullOrEmpty(packageName))
			packageName = testsuite.attributeValue("package");
		String className = ReportUtils.getClassNameFromClassName(name);
		row.setValue("packageName", packageName);
		row.setValue("className", className);
		// Placeholder test name and zero duration, because a suite-level problem has no test case
		// of its own.
		row.setValue("testName", "<no name>");
		row.setValue("duration", 0);
		if (status == JUnitHelper.Status.ERROR) {
			row.setValue("errorType", errorElement.attributeValue("type"));
			row.setValue("errorMessage", errorElement.getText());
		} else {
			row.setValue("failureType", errorElement.attributeValue("type"));
			row.setValue("failureMessage", errorElement.getText());
		}
		row.setValue("status", status.name());
		// we can't get totalRuns because we don't know the actual number of 
		// passed exactly. here we count the error as a failure
		row.setValue("failedRuns", 1);		
		row.setValue("hostName", errorElement.valueOf("../@hostname"));
		row.setValue("hasSysout", Boolean.valueOf(errorElement.valueOf("boolean(string(../system-out) != '' or string(../system-err) != '')")));
	}
}
