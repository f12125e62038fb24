/*
 * Turns one NCover XML resource into method-level rows of the destination report, choosing a
 * parser by the document's root element. A trendcoveragedata root goes to the trend parser and a
 * coverage root goes to the NCover 3 coverage parser. Any other root stops processing with a
 * QuickbuildException.
 */
package com.welremex.quickbuild.plugin.report.ncover.generator;

import com.google.common.base.Objects;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorResource;
import com.welremex.quickbuild.plugin.report.engine.generator.xpath.XPathProcessor;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;
import com.welremex.quickbuild.plugin.report.ncover.parser.NCover3CoverageReportParser;
import com.welremex.quickbuild.plugin.report.ncover.parser.NCover3TrendReportParser;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.Element;

public class MethodReportProcessor extends XPathProcessor {

	private static final long serialVersionUID = 1L;

	/**
	 * These are the root element names checked against the parsed document, compared exactly and
	 * case-sensitively.
	 */
	final static String TREND_COVERAGE_DATA = "trendcoveragedata";

	final static String COVERAGE_DATA = "coverage";

	final static String USE_TREND_COVERAGE = "ncover.parser.usetrendcoverage";

	public MethodReportProcessor(ReportCategory category) {
		super(category);
	}

	@Override
	protected void processResource(GeneratorResource resource) {
		File xml = resource.getFile();
		// The whole file is parsed into memory first, so the chosen parser receives the complete
		// document.
		Document doc = XMLHelper.readXML(xml);
		Element root = doc.getRootElement();
		GeneratorContext context = getContext();
		DataReport report = context.getDestReport();

		if (Objects.equal(root.getName(), TREND_COVERAGE_DATA)) {
			NCover3TrendReportParser.generateMethodReport(report, doc);
		} else if (Objects.equal(root.getName(), COVERAGE_DATA)) {
			NCover3CoverageReportParser.generateMethodReport(report, doc);
		} else {
			// Any root other than the two names above is rejected here instead of being silently
			// ignored.
			throw new QuickbuildException("Unsupported NCover coverage data file");
		}
	}
}
