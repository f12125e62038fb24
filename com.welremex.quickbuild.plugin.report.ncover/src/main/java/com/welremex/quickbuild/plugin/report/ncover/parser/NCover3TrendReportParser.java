/*
 * Fills report rows from an NCover 3 trend XML tree, where each doc, ns, class and method element
 * carries a stats child with precomputed counts and averages. Each generate method adds one row
 * per matching element, sets its identifying columns, and passes the stats element to parseStats.
 * parseStats copies the counters and then derives the three coverage values through NCoverHelper.
 */
package com.welremex.quickbuild.plugin.report.ncover.parser;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;
import com.welremex.quickbuild.plugin.report.ncover.NCoverHelper;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class NCover3TrendReportParser {
	public static void parseStats(Element element, DataRow row) {
		// The three averages are read as percentages and stored as fractions, so acp 85 becomes
		// 0.85; any missing attribute defaults to 0.
		row.setValue("acp", XMLHelper.getDouble(element, "./@acp", 0)/100); // average symbol coverage
		row.setValue("afp", XMLHelper.getDouble(element, "./@afp", 0)/100);  // average method coverage
		row.setValue("abp", XMLHelper.getDouble(element, "./@abp", 0)/100); // average branch coverage
		row.setValue("acc", XMLHelper.getInt(element, "./@acc", 0));
		row.setValue("ccavg", XMLHelper.getDouble(element, "./@ccavg", 0));
		row.setValue("ccmax", XMLHelper.getInt(element, "./@ccmax", 0));
		row.setValue("ubp", XMLHelper.getLong(element, "./@ubp", 0));
		row.setValue("ul", XMLHelper.getLong(element, "./@ul", 0));
		row.setValue("um", XMLHelper.getLong(element, "./@um", 0));
		row.setValue("usp", XMLHelper.getLong(element, "./@usp", 0));
		row.setValue("vbp", XMLHelper.getLong(element, "./@vbp", 0));
		row.setValue("vl", XMLHelper.getLong(element, "./@vl", 0));
		row.setValue("vsp", XMLHelper.getLong(element, "./@vsp", 0));
		row.setValue("mvc", XMLHelper.getLong(element, "./@mvc", 0));
		row.setValue("vm", XMLHelper.getLong(element, "./@vm", 0));
		row.setValue("svc", XMLHelper.getLong(element, "./@svc", 0));
		
		// Coverage is derived only after every counter above is on the row.
		row.setValue("symbolCoverage", NCoverHelper.getSymbolCoverage(row));
		row.setValue("branchCoverage", NCoverHelper.getBranchCoverage(row));
		row.setValue("methodCoverage", NCoverHelper.getMethodCoverage(row));
	}

	public static void generateDocReport(final DataReport report, final Document doc) {
		String workspacePath = GeneratorContext.getContext().getWorkspaceDir();
		List<Element> nodes = (List) doc.selectNodes("//doc");
		for (Element each : nodes) {
			DataRow row = report.addRow();
			// The url is made relative before the committer lookup, so committers are resolved
			// against the workspace-relative path.
			String url = XMLHelper.getString(each, "url");
			url = ReportUtils.getRelativePath(url, workspacePath);
			row.setValue("fileUrl", url);
			// Here docId is kept as the id string read from the element, while the class and
			// method reports store a long.
			row.setValue("docId", XMLHelper.getString(each, "id"));
			row.setValue("committers", ReportUtils.getCommitters(Context.getBuild(), url, true));
			parseStats(each.element("stats"), row);
		}
	}
	
	public static void generateNamespaceReport(final DataReport report, final Document doc) {
		List<Element> nodes = (List) doc.selectNodes("//ns");
		for (Element each : nodes) {
			DataRow row = report.addRow();
			// An ns element without a name is reported under default.
			row.setValue("nsName", XMLHelper.getString(each, "name", "default"));
			parseStats(each.element("stats"), row);
		}
	}
	
	public static void generateClassReport(final DataReport report, final Document doc) {
		List<Element> nodes = (List) doc.selectNodes("//class");
		for (Element each : nodes) {
			DataRow row = report.addRow();
			Element statsElement = each.element("stats");
			// docId comes from the stats element's doc, or 0 if absent; the namespace name comes
			// from the parent element and the class name from this one, and both fall back to
			// default.
			row.setValue("docId", XMLHelper.getLong(statsElement, "doc", 0));
			row.setValue("nsName", XMLHelper.getString(each, "../name", "default"));
			row.setValue("className", XMLHelper.getString(each, "./name", "default"));
			parseStats(statsElement, row);
		}
	}
	
	public static void generateMethodReport(final DataReport report, final Document doc) {
		List<Element> nodes = (List) doc.selectNodes("//method");
		for (Element each : nodes) {
			DataRow row = report.addRow();
			Element statsElement = each.element("stats");
			row.setValue("docId", XMLHelper.getLong(statsElement, "doc", 0));
			// The namespace is two levels up and the class one level up from the method element.
			row.setValue("nsName", XMLHelper.getString(each, "../../name", "default"));
			row.setValue("className", XMLHelper.getString(each, "../name", "default"));
			row.setValue("signature", XMLHelper.getString(each, "./signature", "default"));
			parseStats(statsElement, row);
		}
	}
}
