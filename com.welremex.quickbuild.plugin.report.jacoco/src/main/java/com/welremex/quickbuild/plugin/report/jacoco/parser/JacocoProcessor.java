package com.welremex.quickbuild.plugin.report.jacoco.parser;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.exception.ReportException;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorResource;
import com.welremex.quickbuild.plugin.report.engine.generator.xpath.XPathProcessor;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.ResourceReader;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

import org.dom4j.Document;

/**
 * Reads a JaCoCo XML report into the generator's destination report, which names the level to
 * read: stats, groups, packages, classes, files or methods. The classes must be read before the
 * methods, since a method row takes its source file from the classes already read.
 */
public class JacocoProcessor extends XPathProcessor {

	private static final long serialVersionUID = 1L;

	public JacocoProcessor(ReportCategory category) {
		super(category);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void processResource(GeneratorResource resource) {
		ResourceReader<Document> reader = (ResourceReader<Document>) createReader();
		if (reader == null)
			return;

		GeneratorContext context = getContext();
		context.setResource(resource);
		try {
			Document doc = reader.read();
			if (doc == null)
				return;

			DataReport destReport = context.getDestReport();
			String reportName = destReport.getReportName();
			if ("stats".equalsIgnoreCase(reportName))
				JacocoParser.parseStatsReport(doc, destReport);
			else if ("groups".equalsIgnoreCase(reportName))
				JacocoParser.parseGroupsReport(doc, destReport);
			else if ("packages".equalsIgnoreCase(reportName))
				JacocoParser.parsePackagesReport(doc, destReport);
			else if ("classes".equalsIgnoreCase(reportName))
				JacocoParser.parseClassesReport(doc, destReport);
			else if ("files".equalsIgnoreCase(reportName))
				JacocoParser.parseFilesReport(doc, destReport);
			else if ("methods".equalsIgnoreCase(reportName))
				JacocoParser.parseMethodsReport(doc, destReport);
			else
				throw new ReportException("JaCoCo report '" + reportName + "' is not known to the processor.");
		} finally {
			reader.close();
		}
	}

	@Override
	public String getType() {
		return "JACOCO";
	}
}
