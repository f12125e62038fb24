/*
 * Turns every method element of the coverage document into a row of the methods report. Class name
 * and file come from the class element two levels up. The stored method name joins the method name
 * with its readable signature. Line and branch counts are rebuilt from the method's line elements,
 * which are also kept as blocks on the row. As in ClassParser, the same GeneratorContext values
 * must be set.
 */
package com.welremex.quickbuild.plugin.report.cobertura.parser;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.cobertura.CoberturaLine;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.web.page.source.Block;

import java.util.List;

import org.dom4j.Element;

public class MethodParser {
	@SuppressWarnings("unchecked")
	public static void parse(Element root, DataReport methodsReport) {
		List<Element> nodes = (List) root.selectNodes("/coverage/packages/package/classes/class/methods/method");
		List<String> sourcePaths = (List<String>) GeneratorContext.getContext().get("cobertura.sourcepaths");
		String workspaceDir = GeneratorContext.getContext().getWorkspaceDir();
		Build build = GeneratorContext.getContext().getCurrentBuild();
		
		for (Element each : nodes) {
			DataRow row = methodsReport.addRow();
			
			// '../../' climbs from method through methods to the enclosing class element.
			String className = each.valueOf("../../@name");
			String[] tokens = ReportUtils.splitClassName(className);
			row.setValue("packageName", tokens[0]);
			row.setValue("className", tokens[1]);
			
			String methodName = each.attributeValue("name");
			String signature = each.attributeValue("signature");
			// Example: 'foo' with '(I)V' is stored as 'foo (int) : void'; a missing signature
			// leaves 'foo ' with a trailing space.
			row.setValue("methodName", methodName + " " + CoberturaUtils.parseSignature(signature));

			String fileName = each.valueOf("../../@filename");
			// Uses the same fallback as classes: an empty relative path is replaced by a file name
			// built from the class name.
			fileName = ReportUtils.getRelativePath(sourcePaths, fileName, workspaceDir);
			if (Strings.isNullOrEmpty(fileName)) {
				fileName = ReportUtils.classNameToFileName(className);
			}
			
			row.setValue("fileName", fileName);
			List<String> committers = ReportUtils.getCommitters(build, fileName, false);
			row.setValue("committers", committers);
			// Only rates are copied from the method's attributes; method rows get no complexity
			// value here.
			CoberturaUtils.setLineCoverage(row, each);
			CoberturaUtils.setBranchCoverage(row, each);
			
			List<Element> lineNodes = (List) each.selectNodes("./lines/line");
			
			int linesTotal = 0;
			int linesDetected = 0;
			int branchesTotal = 0;
			int branchesDetected = 0;
			// Each line element adds exactly one block, so the list is sized to their count; the
			// blocks are stored on the row under sourceLines.
			List<Block> sourceLines = Lists.newArrayListWithCapacity(lineNodes.size());

	        for (Element lineNode : lineNodes) {
				CoberturaLine line = CoberturaUtils.parseBlock(lineNode);
				
				sourceLines.add(line);
				
				linesTotal++;
				// Counting matches ClassParser over the same line elements, so a class row's line
				// and branch totals equal the sums over its method rows.
				linesDetected += line.getHits() > 0? 1: 0;
				branchesTotal += line.getBranchesTotal();
				branchesDetected += line.getBranchesDetected();
			}

	        row.setValue("linesDetected", linesDetected);
	        row.setValue("linesTotal", linesTotal);
	        row.setValue("branchesDetected", branchesDetected);
	        row.setValue("branchesTotal", branchesTotal);
	        row.setValue("sourceLines", sourceLines);
		}
	}
}
