/*
 * Turns one EMMA XML coverage file into three stored reports: classes, packages and methods.
 * processResource reads the document and builds a class row from each class element. It then
 * builds package rows by adding up those class rows for each package name, and after that builds
 * method rows. Each report is saved to the generator's working directory with the same merge
 * function. Each row gets detected, total and coverage columns for each coverage type, parsed from
 * child coverage elements whose value attribute holds a "(detected/total)" pair.
 */
package com.welremex.quickbuild.plugin.report.emma;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datastore.MergeFunction;
import com.welremex.quickbuild.plugin.report.engine.datastore.duplicate.AlwaysNewValue;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorResource;
import com.welremex.quickbuild.plugin.report.engine.generator.xpath.XPathProcessor;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.CoverageType;
import com.welremex.quickbuild.plugin.report.engine.util.MathUtils;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;
import com.welremex.quickbuild.util.Pair;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMMAProcessor extends XPathProcessor {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(EMMAProcessor.class);
	
	public EMMAProcessor(ReportCategory category) {
		super(category);
	}

	/**
	 * Takes the text between "(" and the first ")" and splits it on "/". For "75% (3/4)" this
	 * gives 3 and 4. A null or empty value gives (0, 0), and a value that does not split into
	 * exactly two fields is logged and also gives (0, 0).
	 */
	static Pair<Integer, Integer> coveragePair(String value) {
		if (Strings.isNullOrEmpty(value))
			return new Pair<>(0, 0);
		Pair<Integer, Integer> pair = new Pair<>();
		String restValue = StringUtils.substringAfter(StringUtils.substringBefore(value, ")"), "(");
		String[] fields = StringUtils.split(restValue, "/");
		if (fields.length == 2) {
			Integer detected = (Integer) DataTypes.INTEGER.fromString(fields[0], null);
			Integer total = (Integer) DataTypes.INTEGER.fromString(fields[1], null);
			// A non-numeric field is logged and stored as 0, while the other field keeps its
			// parsed value.
			if (detected == null || total == null)
				logger.warn("Error parsing " + value);
			pair.setFirst(detected != null ? detected : 0);
			pair.setSecond(total != null ? total : 0);
		} else {
			logger.warn("Unable to parse coverage string " + value);
			pair.setFirst(0);
			pair.setSecond(0);
		}
		return pair;
	}
	
	/**
	 * Holds one parsed coverage element: its type and its detected and total counts.
	 */
	static class CoverageData {
		CoverageType type;
		int detected;
		int total;
		
		public double getCoverage() {
			// Coverage is computed from the counts each time it is asked for, so it always follows
			// detected and total.
			return MathUtils.divide(detected, total);
		}
	}
	
	static CoverageData coverageData(Element coverageElement) {
		String typeText = coverageElement.attributeValue("type");
		CoverageData data = new CoverageData();
		// The type attribute decides which column group updateRowValue writes the counts into.
		data.type = CoverageType.getType(typeText);
		String valueText = coverageElement.attributeValue("value");
		Pair<Integer, Integer> pair = coveragePair(valueText);
		data.detected = pair.getFirst();
		data.total = pair.getSecond();
		return data;
	}

	static void updateRowValue(CoverageData data, DataRow row) {
		// Column names are the type's enum name in lower case plus a suffix. They must match the
		// "class", "method", "block" and "line" prefixes that generatePackages adds up through
		// updateCoverage.
		row.setValue(data.type.name().toLowerCase() + "Detected", data.detected);
		row.setValue(data.type.name().toLowerCase() + "Total", data.total);
		row.setValue(data.type.name().toLowerCase() + "Coverage", data.getCoverage());
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void processResource(GeneratorResource resource) {
		File inputFile = resource.getFile();
		// A missing input file is skipped without error, and no report is saved for it.
		if (!inputFile.exists())
			return;
		
		GeneratorContext context = GeneratorContext.getContext();
		ReportCategory category = getCategory();
		File dbDir = context.getWorkingDir();
		
		Document doc = XMLHelper.readXML(inputFile); 
		MergeFunction<DataRow> merger = (MergeFunction) new AlwaysNewValue();
		// Classes have to be built and saved first, because the package report is derived from
		// these class rows rather than read from the XML.
		DataReport report = generateClasses(doc);
		category.saveReport(dbDir, report, merger);
		
		report = generatePackages(report);
		category.saveReport(dbDir, report, merger);
		
		report = generateMethods(doc);
		category.saveReport(dbDir, report, merger);
	}
	
	/**
	 * Adds the raw row's detected and total counts for one coverage type to the running row, then
	 * recomputes coverage from the new sums. For example, classes with line counts 3/4 and 1/4 in
	 * one package leave the package row at lineDetected 4 and lineTotal 8, with line coverage
	 * computed from 4 and 8.
	 */
	void updateCoverage(String type, DataRow dest, DataRow raw) {
		dest.setValue(type + "Detected", dest.getInt(type + "Detected") 
				+ raw.getInt(type + "Detected"));
		dest.setValue(type + "Total", dest.getInt(type + "Total") 
				+ raw.getInt(type + "Total"));
		dest.setValue(type + "Coverage", MathUtils.divide(dest.getInt(type + "Detected"), 
				dest.getInt(type + "Total")));
	}
	
	DataReport generatePackages(DataReport classReport) {
		DataReport destReport = category.createReport("packages");
		// Maps each package name to the index of its row in destReport, so a package gets exactly
		// one row however many classes it has.
		Map<String, Integer> indexes = Maps.newHashMap();
		for (DataRow each: classReport.getRows()) {
			String packageName = each.getValueAsString("packageName");
			
			Integer index = indexes.get(packageName);
			DataRow row;
			if (index == null) {
				row = destReport.addRow();
				// The row that was just added is the last one, so its index is the row count minus
				// one.
				indexes.put(packageName, destReport.getRowsCount() - 1);
				row.setValue("packageName", packageName);
			} else {
				row = destReport.getRow(index);
			}
			
			updateCoverage("class", row, each);
			updateCoverage("method", row, each);
			updateCoverage("block", row, each);
			updateCoverage("line", row, each);
		}
		return destReport;
	}
	
	DataReport generatePackages(Document doc) {
		DataReport report = category.createReport("packages");
		
		List<Element> nodes = (List) doc.selectNodes("//package");
		for (Element each: nodes) {
			DataRow row = report.addRow();
			row.setValue("packageName", each.attributeValue("name"));
			
			List<Element> cNodes = each.elements("coverage");
			for (Element cEach: cNodes) {
				CoverageData data = coverageData(cEach);
				updateRowValue(data, row);
			}
		}
		
		return report;
	}

	DataReport generateClasses(Document doc) {
		DataReport report = category.createReport("classes");
		
		// A class element's parent supplies the file name and its grandparent supplies the package
		// name.
		List<Element> nodes = (List) doc.selectNodes("//class");
		Build build = Context.getBuild();
		String workspaceDir = getContext().getWorkspaceDir();
		for (Element each: nodes) {
			DataRow row = report.addRow();
			row.setValue("packageName", each.valueOf("../../@name"));
			row.setValue("className", each.attributeValue("name"));
			
			String fileName = each.valueOf("../@name");
			// The file name is made relative to the workspace before the committers are looked up,
			// and the row stores that same relative path.
			fileName = ReportUtils.getRelativePath(fileName, workspaceDir);
			row.setValue("fileName", fileName);
			
			List<String> committers = ReportUtils.getCommitters(build, fileName, false);
			row.setValue("committers", committers);
			
			List<Element> cNodes = each.elements("coverage");
			for (Element cEach: cNodes) {
				CoverageData data = coverageData(cEach);
				updateRowValue(data, row);
			}
		}
		return report;
	}

	DataReport generateMethods(Document doc) {
		DataReport report = category.createReport("methods");
		
		// Method elements sit one level below classes. The parent gives the class name, the
		// grandparent the file and the great-grandparent the package.
		List<Element> nodes = (List) doc.selectNodes("//method");
		Build build = Context.getBuild();
		String workspaceDir = getContext().getWorkspaceDir();
		for (Element each: nodes) {
			DataRow row = report.addRow();
			
			row.setValue("packageName", each.valueOf("../../../@name"));
			row.setValue("className", each.valueOf("../@name"));
			
			String fileName = each.valueOf("../../@name");
			fileName = ReportUtils.getRelativePath(fileName, workspaceDir);
			row.setValue("fileName", fileName);
			
			List<String> committers = ReportUtils.getCommitters(build, fileName, false);
			row.setValue("committers", committers);
			
			row.setValue("methodName", each.valueOf("./@name"));
			
			List<Element> cNodes = each.elements("coverage");
			for (Element cEach: cNodes) {
				CoverageData data = coverageData(cEach);
				updateRowValue(data, row);
			}
		}
		return report;
	}

}
