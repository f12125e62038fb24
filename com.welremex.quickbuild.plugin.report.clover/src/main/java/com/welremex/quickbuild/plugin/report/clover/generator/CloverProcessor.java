package com.welremex.quickbuild.plugin.report.clover.generator;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.clover.line.CloverLine;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.exception.ReportException;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.ResourceReader;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorResource;
import com.welremex.quickbuild.plugin.report.engine.generator.xpath.XPathProcessor;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Reads a Clover XML coverage report (root "coverage", one "project" holding packages, files,
 * classes and lines, each with a "metrics" element) into the generator's destination report,
 * which names the level to read: packages, files or classes. Each row carries the element's
 * metrics (statements, conditionals, methods and elements with their covered counts, complexity,
 * loc and ncloc); file rows also carry their covered lines for the source view.
 */
public class CloverProcessor extends XPathProcessor {

	private static final long serialVersionUID = 1L;

	private static final String[][] METRICS = {
		{"statements", "statements"}, {"coveredstatements", "coveredStatements"},
		{"conditionals", "conditionals"}, {"coveredconditionals", "coveredConditionals"},
		{"methods", "methods"}, {"coveredmethods", "coveredMethods"},
		{"elements", "elements"}, {"coveredelements", "coveredElements"},
		{"complexity", "complexity"}, {"loc", "loc"}, {"ncloc", "ncloc"},
		{"classes", "classes"}, {"files", "files"}};

	public CloverProcessor(ReportCategory category) {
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

			DataReport report = context.getDestReport();
			String reportName = report.getReportName();
			// Only the project is read; the test project of a Clover report covers the tests.
			if ("packages".equalsIgnoreCase(reportName)) {
				for (Element each : (List<Element>) (List<?>) doc.selectNodes("/coverage/project//package")) {
					DataRow row = report.addRow();
					row.setValue("packageName", each.attributeValue("name"));
					parseMetrics(each, row);
				}
			} else if ("files".equalsIgnoreCase(reportName)) {
				for (Element each : (List<Element>) (List<?>) doc.selectNodes("/coverage/project//file")) {
					DataRow row = report.addRow();
					row.setValue("packageName", getPackageName(each));
					row.setValue("fileName", getFileName(each));
					parseMetrics(each, row);
					row.setValue("lines", parseLines(each));
				}
			} else if ("classes".equalsIgnoreCase(reportName)) {
				for (Element each : (List<Element>) (List<?>) doc.selectNodes("/coverage/project//file/class")) {
					Element file = each.getParent();
					DataRow row = report.addRow();
					row.setValue("packageName", getPackageName(file));
					row.setValue("className", each.attributeValue("name"));
					row.setValue("fileName", getFileName(file));
					parseMetrics(each, row);
				}
			} else {
				throw new ReportException("Clover report '" + reportName + "' is not known to the processor.");
			}
		} finally {
			reader.close();
		}
	}

	private static String getPackageName(Element file) {
		Element parent = file.getParent();
		if (parent != null && "package".equals(parent.getName()))
			return parent.attributeValue("name");
		return "default";
	}

	/**
	 * The file path relative to the workspace when Clover wrote an absolute path below it,
	 * else the path (or name) as written.
	 */
	private String getFileName(Element file) {
		String path = file.attributeValue("path");
		if (path == null)
			return file.attributeValue("name");
		GeneratorContext context = getContext();
		if (context.getCurrentBuild() != null) {
			String workspace = context.getCurrentBuild().getConfiguration().getWorkspaceDir().getAbsolutePath();
			if (path.startsWith(workspace))
				return ReportUtils.getRelativePath(path, workspace);
		}
		return path;
	}

	private static void parseMetrics(Element element, DataRow row) {
		Element metrics = element.element("metrics");
		for (String[] each : METRICS) {
			String value = metrics == null ? null : metrics.attributeValue(each[0]);
			row.setValue(each[1], value == null ? 0 : Integer.valueOf(value));
		}
	}

	/**
	 * One block per "line" element: method and statement lines with their hit count, conditional
	 * lines with their true and false counts.
	 */
	private static List<CloverLine> parseLines(Element file) {
		List<CloverLine> lines = Lists.newArrayList();
		for (Object each : file.elements("line")) {
			Element element = (Element) each;
			CloverLine line = new CloverLine();
			int num = Integer.valueOf(element.attributeValue("num"));
			line.setStartLine(num);
			line.setEndLine(num);
			line.setLineType(CloverLine.LineType.of(element.attributeValue("type")));
			line.setCount(toInt(element.attributeValue("count")));
			line.setTrueCount(toInt(element.attributeValue("truecount")));
			line.setFalseCount(toInt(element.attributeValue("falsecount")));
			line.setComplexity(toInt(element.attributeValue("complexity")));
			lines.add(line);
		}
		return lines;
	}

	private static int toInt(String value) {
		return value == null ? 0 : Integer.valueOf(value);
	}

	@Override
	public String getType() {
		return "CLOVER";
	}
}
