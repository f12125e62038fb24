/*
 * The class rows are filled by reading every class element in the coverage document, one row each.
 * Package and class names are split from the name attribute. The source file becomes a
 * workspace-relative path, or is derived from the class name when none is found, and committers
 * are looked up for that path. Rates and complexity are copied from attributes, while method, line
 * and branch counts are recomputed from the nested method lines.
 */
package com.welremex.quickbuild.plugin.report.cobertura.parser;

import com.google.common.base.Strings;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.cobertura.CoberturaLine;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;

import java.util.List;

import org.dom4j.Element;

/**
 * Reads the class elements of a Cobertura coverage report, using their
 * name, filename, line-rate, branch-rate and complexity attributes and
 * the line elements of their methods.
 **/
public class ClassParser {
	@SuppressWarnings("unchecked")
	public static void parseClasses(Element root, DataReport report) {
		// Source paths, workspace directory and build all come from GeneratorContext.getContext(),
		// so this must be called while that context holds the current generation's values.
		List<String> sourcePaths = (List<String>) GeneratorContext.getContext().get("cobertura.sourcepaths");
		String workspaceDir = GeneratorContext.getContext().getWorkspaceDir();
		Build build = GeneratorContext.getContext().getCurrentBuild();
		
		// The XPath is absolute, so it selects every class of every package from the document
		// root, whichever element is passed in.
		List<Element> nodes = (List) root.selectNodes("/coverage/packages/package/classes/class");
		
		for (Element each : nodes) {
			DataRow row = report.addRow();
			
			String className = each.valueOf("./@name"); 
			row.setValue("packageName", ReportUtils.getPackageNameFromClassName(className));
			row.setValue("className", ReportUtils.getClassNameFromClassName(className));
			
			String fileName = each.valueOf("./@filename");
			// The reported filename is resolved against the configured source paths and the
			// workspace; a null or empty result triggers the class-name fallback below.
			fileName = ReportUtils.getRelativePath(sourcePaths, fileName, workspaceDir);

			if (Strings.isNullOrEmpty(fileName)) {
				// no relative path found; derive the file name from the class name
				fileName = ReportUtils.classNameToFileName(className);
			}
			
			row.setValue("fileName", fileName);
			// Committers are looked up by the final fileName, so the fallback above must run
			// first.
			row.setValue("committers", ReportUtils.getCommitters(build, fileName, false));
			// These three values are copied as reported, while the counts below are rebuilt from
			// the line elements.
			CoberturaUtils.setLineCoverage(row, each);
			CoberturaUtils.setBranchCoverage(row, each);
			CoberturaUtils.setComplexity(row, each);
			
			int linesDetected = 0;
			int linesTotal = 0;
			int branchesDetected = 0;
			int branchesTotal = 0;
			
			// Only line elements nested under methods are read; line elements placed directly
			// under the class are not counted here.
			List<Element> lineNodes = (List) each.selectNodes("./methods/method/lines/line");
			for (Element lineNode : lineNodes) {
				CoberturaLine block = CoberturaUtils.parseBlock(lineNode);
				// A line counts as covered when its hit count is positive. Branch counts come from
				// condition-coverage, so '50% (1/2)' adds 1 detected and 2 total.
				linesDetected += block.getHits() > 0? 1: 0;
				linesTotal++;
				branchesDetected += block.getBranchesDetected();
				branchesTotal += block.getBranchesTotal();
			}
			
			// XPath count() yields the number of method elements; a null result is stored as 0.
			Number n = each.numberValueOf("count(./methods/method)");
			row.setValue("methods", n == null ? 0 : n.intValue());

			row.setValue("linesDetected", linesDetected);
			row.setValue("linesTotal", linesTotal);
			row.setValue("branchesDetected", branchesDetected);
			row.setValue("branchesTotal", branchesTotal);
		}
	}
	
}
