/*
 * Builds one packages-report row for each package element. Rates and complexity are read from the
 * package's attributes. Class, method, line and branch counts are summed from the class rows whose
 * packageName matches, so the classes report must be filled first.
 */
package com.welremex.quickbuild.plugin.report.cobertura.parser;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;

import java.util.List;

import org.apache.wicket.util.lang.Objects;
import org.dom4j.Element;

public class PackageParser {
	public static void parsePackages(Element root, DataReport packagesReport, DataReport classesReport) {
		List<Element> nodes = (List) root.selectNodes("/coverage/packages/package");
		
		for (Element each : nodes) {
			DataRow row = packagesReport.addRow();
			
			String packageName = each.valueOf("./@name");
			row.setValue("packageName", packageName);
			
			CoberturaUtils.setLineCoverage(row, each);
			CoberturaUtils.setBranchCoverage(row, each);
			CoberturaUtils.setComplexity(row, each);
			
			int classes = 0;
			int methods = 0;
			int linesDetected = 0;
			int linesTotal = 0;
			int branchesDetected = 0;
			int branchesTotal = 0;

			// Every class row is scanned for each package, so the cost grows with packages times
			// classes. Example: two classes in 'a.b' with 3 and 5 methods give classes 2 and
			// methods 8.
			for (DataRow cRow : classesReport.getRows()) {
				String name = cRow.getValueAsString("packageName");
				// The match is on the exact string. A class row whose stored package name differs
				// in form from the package element's name attribute is not counted, which can
				// leave the package with zero counts.
				if (!Objects.equal(name, packageName))
					continue;
				
				classes++;
				methods += cRow.getInt("methods");
				linesDetected += cRow.getInt("linesDetected");
				linesTotal += cRow.getInt("linesTotal");
				branchesDetected += cRow.getInt("branchesDetected");
				branchesTotal += cRow.getInt("branchesTotal");
			}
			
			row.setValue("classes", classes);
			row.setValue("methods", methods);
			row.setValue("linesDetected", linesDetected);
			row.setValue("linesTotal", linesTotal);
			row.setValue("branchesDetected", branchesDetected);
			row.setValue("branchesTotal", branchesTotal);
		}
	}
}
