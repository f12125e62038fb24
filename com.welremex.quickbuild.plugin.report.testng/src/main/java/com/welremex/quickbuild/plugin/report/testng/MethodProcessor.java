/*
 * Turns TestNG XML result files into rows of the destination report, one row per distinct row key.
 * processResource reads a resource file, walks every test-method element, takes suite, test,
 * package, class and parameter values from its ancestors and children, and builds a row with
 * per-run counters. If the report's row index map already holds the row's key, mergeRow folds the
 * new row into the stored one by summing counters and combining statuses. Otherwise the row is
 * appended and indexed. Committers for the method's class are then attached to whichever row is
 * kept.
 */
package com.welremex.quickbuild.plugin.report.testng;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorResource;
import com.welremex.quickbuild.plugin.report.engine.generator.xpath.XPathProcessor;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

public class MethodProcessor extends XPathProcessor {
	
	private static final long serialVersionUID = 1L;

	public MethodProcessor(ReportCategory category) {
		super(category);
	}

	@Override
	protected void processResource(GeneratorResource resource) {
		GeneratorContext context = GeneratorContext.getContext();
		File file = resource.getFile();
		DataReport destReport = context.getDestReport();
		Document doc = XMLHelper.readXML(file);
		// Every test-method element anywhere in the document is taken. The relative paths below
		// read the class name from the parent, the test name from the grandparent and the suite
		// name from the great-grandparent.
		List<Element> nodes = (List) doc.selectNodes("//test-method");
		Map<String, Integer> rowMap = destReport.getRowIndexMap();
		Build build = context.getCurrentBuild();
		for(Element each:nodes) {
			String className = each.valueOf("../@name");
			String packageName = ReportUtils.getPackageNameFromClassName(className);
			className = ReportUtils.getClassNameFromClassName(className);
			String signature = each.valueOf("./@signature");
			String methodName = each.valueOf("./@name");
			String test = each.valueOf("../../@name");
			String suite = each.valueOf("../../../@name");
			List<Element> paramNodes = (List) each.selectNodes("./params/param");
			List<String> params = Lists.newArrayList();
			for(Element paramNode:paramNodes) {
				// normalize-space trims each parameter value and collapses inner whitespace, so
				// multi-line values are stored as one line.
				params.add(paramNode.valueOf("normalize-space(./value)"));
			}

			DataRow row = new DataRow(destReport);
			row.setValue("signature", signature);
			row.setValue("suiteName", suite);
			row.setValue("testName", test);
			row.setValue("packageName", packageName);
			row.setValue("className", className);
			row.setValue("methodName", methodName);
			row.setValue("params", params);
			// Each dependency column starts as a one-element list holding the raw attribute text,
			// which is an empty string when the attribute is absent; mergeRow later unions these
			// lists.
			row.setValue("dependsOnMethods", Lists.newArrayList(each.valueOf("./@depends-on-methods")));
			row.setValue("dependsOnGroups", Lists.newArrayList(each.valueOf("./@depends-on-groups")));
			row.setValue("duration", each.numberValueOf("./@duration-ms"));
			row.setValue("exceptionClass", each.valueOf("./exception/@class"));
			row.setValue("exceptionMessage", each.valueOf("./exception/message"));
			row.setValue("fullStack", each.valueOf("./exception/full-stacktrace"));
			row.setValue("shortStack", each.valueOf("./exception/short-stacktrace"));
			// valueOf throws IllegalArgumentException unless the status attribute is exactly one
			// of the TestStatus names. SUCCESS_PERCENTAGE_FAILURE is folded into FAIL, so stored
			// rows, and therefore mergeRow, only ever see SKIP, PASS or FAIL.
			TestStatus status = TestStatus.valueOf(each.valueOf("./@status"));
			if(status == TestStatus.SUCCESS_PERCENTAGE_FAILURE) {
				status = TestStatus.FAIL;
			}
			row.setValue("status", status.name());
			// Each element counts as one run, and exactly one of the passed, failed or skipped
			// counters is set to 1 according to the status.
			row.setValue("runs", 1);
			if(status == TestStatus.PASS) {
				row.setValue("passedRuns", 1);
			} else if(status == TestStatus.FAIL) {
				row.setValue("failedRuns", 1);
			} else if(status == TestStatus.SKIP) {
				row.setValue("skippedRuns", 1);
			}
			// merge rows
			String key = row.getRowKeyString();
			// rowMap maps a row key to its position in the report, so later elements with the same
			// key collapse into the one stored row instead of adding another.
			Integer existIndex = rowMap.get(key);
			if(existIndex != null) {
				row = mergeRow(row, destReport.getRows().get(existIndex));
			} else {
				row = destReport.addRow(row);
				// The appended row is indexed at the last position, count minus one, so later
				// elements with the same key find it.
				rowMap.put(key, destReport.getRowsCount()-1);
			}

			// add committers
			List<String> committers = ReportUtils.findCommittersByClassName(build, packageName, className);
			// In both branches row now refers to the row kept in the report, so the committers are
			// set on that stored row.
			row.setValue("committers", committers);
		}
	}
	
	/**
	 * This method merge new row with existing row. All numerical value, e.g. durations, 
	 * runs, errors, skips, etc, are added up; the status on exist row will be updated to
	 * PASS or SKIP only if it is not FAIL already.
	 */
	private DataRow mergeRow(DataRow row, DataRow exist) {
		List<String> newValue = (List<String>) row.getValue("dependsOnMethods");
		List<String> oldValue = (List<String>) exist.getValue("dependsOnMethods");
		// This is a union without duplicates that keeps the existing order: existing [a] and new
		// [a, b] give [a, b].
		for(String each:newValue){
			if(!oldValue.contains(each)) {
				oldValue.add(each);
			}
		}
		exist.setValue("dependsOnMethods", oldValue);
		newValue = (List<String>) row.getValue("dependsOnGroups");
		oldValue = (List<String>) exist.getValue("dependsOnGroups");
		for(String each:newValue) {
			if(!oldValue.contains(each)) {
				oldValue.add(each);
			}
		}
		exist.setValue("dependsOnGroups", oldValue);
		long newDuration = row.getLong("duration");
		long oldDuration = exist.getLong("duration");
		exist.setValue("duration", newDuration+oldDuration);
		exist.setValue("runs", row.getInt("runs")+exist.getInt("runs"));
		exist.setValue("passedRuns", row.getInt("passedRuns")+exist.getInt("passedRuns"));
		exist.setValue("failedRuns", row.getInt("failedRuns")+exist.getInt("failedRuns"));
		exist.setValue("skippedRuns", row.getInt("skippedRuns")+exist.getInt("skippedRuns"));
		TestStatus newStatus = TestStatus.valueOf(row.getString("status"));
		TestStatus oldStatus = TestStatus.valueOf(exist.getString("status"));
		// FAIL on either side wins, and SKIP survives only when both sides are SKIP. Any other
		// mix, such as SKIP and PASS, becomes PASS.
		if(oldStatus != TestStatus.FAIL && newStatus != TestStatus.FAIL) {
			if(oldStatus == TestStatus.SKIP && newStatus == TestStatus.SKIP) {
				newStatus = TestStatus.SKIP;
			} else {
				newStatus = TestStatus.PASS;
			}
		} else {
			newStatus = TestStatus.FAIL;
		}
		exist.setValue("status", newStatus.name());
		// Later non-empty exception details overwrite earlier ones, so the row shows the most
		// recently merged failure; empty values leave the old text in place.
		newValueIfAvailable(exist, row, "exceptionClass");
		newValueIfAvailable(exist, row, "exceptionMessage");
		newValueIfAvailable(exist, row, "shortStack");
		newValueIfAvailable(exist, row, "fullStack");
		return exist;
	}

	/**
	 * Replace the value of <code>current</code> DataRow if the corresponding field in
	 * <code>newRow</code> is not empty.
	 */
	static void newValueIfAvailable(DataRow current, DataRow newRow, String columnName) {
		String newValue = newRow.getString(columnName);
		if(!Strings.isNullOrEmpty(newValue)) {
			current.setValue(columnName, newValue);
		}
	}

}
