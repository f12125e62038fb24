/*
 * Reads a JaCoCo XML report held as a dom4j Document and fills DataReport rows at six levels:
 * overall stats, groups, packages, classes, source files and methods. At every level,
 * parseCoverages turns the element's counter children into total, covered and coverage values
 * keyed by the lowercased counter type. parseClassesReport stores a class-to-source-file map in
 * the shared GeneratorContext under CLASS_FILE_MAP, and parseMethodsReport reads that map to fill
 * method file names. Classes must therefore be parsed before methods, or every method row gets a
 * null fileName. findFile resolves paths against the JACOCO_JAVA_SOURCE_PATHS set, which must also
 * be in the context.
 */
package com.welremex.quickbuild.plugin.report.jacoco.parser;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.util.MathUtils;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.plugin.report.jacoco.JacocoLine;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Parse jacoco report in XML format and compute required coverage data.
 */
public class JacocoParser {

	/**
	 * Reads only the direct counter children, so nested elements' counters are not summed in. For
	 * example, type "BRANCH" with missed 3 and covered 1 writes branchTotal 4, branchCovered 1 and
	 * branchCoverage from MathUtils.divide(1, 4). A missing or non-numeric count makes
	 * Integer.valueOf throw.
	 */
	private static void parseCoverages(Element node, DataRow row) {
		List<Element> nodes = (List) node.selectNodes("./counter");
		for (Element each : nodes) {
			String type = each.attributeValue("type");
			int missed = Integer.valueOf(each.attributeValue("missed"));
			int covered = Integer.valueOf(each.attributeValue("covered"));
			double coverage = MathUtils.divide(covered, covered + missed);
			
			// The cast binds to missed, so the addition is done in long and cannot overflow int.
			row.setValue(type.toLowerCase() + "Total", (long)missed+covered);
			row.setValue(type.toLowerCase() + "Covered", (long)covered);
			row.setValue(type.toLowerCase() + "Coverage", coverage);
		}
	}
	
	/**
	 * When the report already has rows, the first row is reused. Repeated calls on several
	 * documents overwrite the same keys, so the last document wins for each counter type.
	 */
	public static void parseStatsReport(Document doc, DataReport statsReport) {
		Element root = doc.getRootElement();
		DataRow row;
		if (statsReport.isEmpty()) 
			row = statsReport.addRow();
		else 
			row = statsReport.getRow(0);
		
		parseCoverages(root, row);
	}
	
	/**
	 * Only group elements directly under the root are read, one row each.
	 */
	public static void parseGroupsReport(Document doc, DataReport groupReport) {
		Element root = doc.getRootElement();
		List<Element> nodes = (List) root.selectNodes("./group");
		for (Element each : nodes) {
			DataRow row = groupReport.addRow();
			
			row.setValue("groupName", each.attributeValue("name"));
			
			parseCoverages(each, row);
		}
	}

	public static void parsePackagesReport(Document doc, DataReport packageReport) {
		Element root = doc.getRootElement();
		// ".//package" matches packages at any depth, including those inside groups, yet groupName
		// is always "default", not the enclosing group.
		List<Element> nodes = (List) root.selectNodes(".//package");
		for (Element each : nodes) {
			DataRow row = packageReport.addRow();
			
			row.setValue("groupName", "default");
			
			String packageName = each.attributeValue("name");
			// Slash-separated report names become dotted, e.g. "com/foo" becomes "com.foo".
			packageName = packageName.replace("/", ".");
			row.setValue("packageName", packageName);

			parseCoverages(each, row);
		}
	}
	
	public static void parseClassesReport(Document doc, DataReport classesReport) {
		Element root = doc.getRootElement();
		List<Element> nodes = (List) root.selectNodes(".//class");
		
		// The map is created on first use and stored back in the context, so parseMethodsReport
		// can read the entries added below.
		@SuppressWarnings("unchecked")
		Map<String, String> classFileMap = (Map<String, String>) GeneratorContext.getContext().get("CLASS_FILE_MAP");
		if (classFileMap == null) {
			classFileMap = Maps.newHashMap();
			GeneratorContext.getContext().put("CLASS_FILE_MAP", classFileMap);
		}
		
		for (Element each : nodes) {
			DataRow row = classesReport.addRow();
			row.setValue("groupName", "default");
			
			// A class's parent element is its package, whose name is still slash-separated here.
			String packageName = each.valueOf("../@name");
			packageName = JavaNames.INSTANCE.getPackageName(packageName);
			row.setValue("packageName", packageName);
			
			String className = each.attributeValue("name");
			String actualClassName = JavaNames.INSTANCE.getClassName(className);
			row.setValue("className", actualClassName);
			
			// inner classes live in the source file of their outermost class
			int dollarPos = className.lastIndexOf('$');
			// For example, "com/foo/Outer$Inner" becomes "com/foo/Outer", giving the suffix
			// "com/foo/Outer.java" for findFile. A name starting with '$' (position 0) is left
			// unchanged.
			if (dollarPos > 0)
				className = className.substring(0, dollarPos);
			String fileName = className + ".java";
			String file = findFile(fileName);
			row.setValue("fileName", file);
			
			// The key joins the dotted package and class name, the same form parseMethodsReport
			// builds for its lookup.
			classFileMap.put(packageName + "." + actualClassName, file);
			
			parseCoverages(each, row);
		}
	}
	
	/**
	 * nr is the line number, mi/ci the missed/covered instructions and mb/cb the missed/covered
	 * branches. Start and end are both nr, so each JacocoLine block spans exactly one line.
	 */
	private static JacocoLine parseLine(Element node) {
		JacocoLine line = new JacocoLine();
		
		int nr = Integer.valueOf(node.attributeValue("nr"));
		int mi = Integer.valueOf(node.attributeValue("mi"));
		int ci = Integer.valueOf(node.attributeValue("ci"));
		int mb = Integer.valueOf(node.attributeValue("mb"));
		int cb = Integer.valueOf(node.attributeValue("cb"));
		
		line.setStartLine(nr);
		line.setEndLine(nr);
		line.setInstructionsTotal(mi+ci);
		line.setInstructionsCovered(ci);
		line.setBranchesTotal(mb+cb);
		line.setBranchesCovered(cb);
		
		return line;
	}
		
	public static void parseFilesReport(Document doc, DataReport filesReport) {
		Element root = doc.getRootElement();
		List<Element> nodes = (List) root.selectNodes(".//sourcefile");
		for (Element each : nodes) {
			DataRow row = filesReport.addRow();
			row.setValue("groupName", "default");
			
			String packageName = each.valueOf("../@name");
			row.setValue("packageName", JavaNames.INSTANCE.getPackageName(packageName));
			
			// The sourcefile name has no package path, so the package path is prefixed before
			// matching by suffix.
			String fileName = each.attributeValue("name");
			// For example, package "com/foo" and file "Bar.java" give "/com/foo/Bar.java". The
			// leading slash keeps "MyBar.java" from matching; a file in the default package is
			// looked up as "/Bar.java".
			String relativePath = (packageName == null || packageName.length() == 0) ? fileName : packageName + "/" + fileName;
			String file = findFile("/" + relativePath);
			row.setValue("fileName", file);
			
			parseCoverages(each, row);
			
			// Line elements are collected in document order.
			List<Element> lineNodes = (List) each.selectNodes("./line");
			List<JacocoLine> lines = Lists.newArrayList();
			for (Element line: lineNodes) {
				lines.add(parseLine(line));
			}
			row.setValue("lines", lines);

			// Committers are looked up by the bare file name, not by the resolved path.
			List<String> committers = ReportUtils.getCommitters(Context.getBuild(), fileName, false);
			row.setValue("committers", committers);
		}
	}
	
	public static void parseMethodsReport(Document doc, DataReport methodsReport) {
		Element root = doc.getRootElement();
		List<Element> nodes = (List) root.selectNodes(".//method");
		
		@SuppressWarnings("unchecked")
		Map<String, String> classFileMap = (Map<String, String>) GeneratorContext.getContext().get("CLASS_FILE_MAP");
		// Without a map from parseClassesReport, this empty local map makes every fileName null.
		if (classFileMap == null)
			classFileMap = Maps.newHashMapWithExpectedSize(1);
		
		for (Element each : nodes) {
			DataRow row = methodsReport.addRow();
			row.setValue("groupName", "default");
			
			// A method's parent is its class and its grandparent is its package.
			String packageName = each.valueOf("../../@name");
			String className = each.valueOf("../@name");
			packageName = JavaNames.INSTANCE.getPackageName(packageName);
			row.setValue("packageName", packageName);
			String actualClassName = JavaNames.INSTANCE.getClassName(className);
			row.setValue("className", actualClassName);
			
			String fileName = classFileMap.get(packageName + "." + actualClassName);
			row.setValue("fileName", fileName);
						
			String methodName = each.attributeValue("name");
			String desc = each.attributeValue("desc");
			String signature = each.attributeValue("signature");
			int firstLine = 0;
			// A missing or non-numeric line attribute leaves firstLine at 0.
			try {
				firstLine = Integer.valueOf(each.attributeValue("line"));
			} catch (NumberFormatException e) {
			} catch (NullPointerException e) {
			}
			
			row.setValue("methodName", JavaNames.INSTANCE.getMethodName(className, methodName, desc, signature));
			row.setValue("firstLine", firstLine);
			
			parseCoverages(each, row);
		}
	}
	
	/**
	 * Returns the first source path ending with relativePath, or null if none does. When several
	 * paths match, the set's iteration order decides which one is returned. The context must hold
	 * the set, or the loop fails on null.
	 */
	public static String findFile(String relativePath) {
		@SuppressWarnings("unchecked")
		Set<String> sources = (Set<String>) GeneratorContext.getContext().get("JACOCO_JAVA_SOURCE_PATHS");
		
		for (String each: sources) {
			if (each.endsWith(relativePath))
				return each;
		}
		return null;
	}
}
