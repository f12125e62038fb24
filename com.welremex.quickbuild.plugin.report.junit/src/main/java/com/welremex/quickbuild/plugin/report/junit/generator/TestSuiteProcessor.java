/*
 * Runs the generic XPath processing over suite resources, with JUnitXMLResourceReader as the
 * default reader. Files are therefore parsed with the same handling of comments, DTDs, properties
 * and output trimming as test cases.
 */
package com.welremex.quickbuild.plugin.report.junit.generator;

import com.welremex.quickbuild.plugin.report.engine.generator.reader.XMLResourceReader;
import com.welremex.quickbuild.plugin.report.engine.generator.xpath.XPathProcessor;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

public class TestSuiteProcessor extends XPathProcessor {

	private static final long serialVersionUID = 1L;
	
	public TestSuiteProcessor(ReportCategory category) {
		super(category);
	}
	
	@Override
	protected XMLResourceReader createDefaultReader() {
		return new JUnitXMLResourceReader();
	}
	
}
