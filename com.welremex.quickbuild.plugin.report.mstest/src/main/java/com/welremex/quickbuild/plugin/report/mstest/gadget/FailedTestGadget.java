/*
 * Dashboard gadget that shows the MSTest failed-test table for the current build, drawn by a
 * FailedTestGadgetRenderer. Before rendering, getActualReportsets cuts the configured report sets
 * down to those whose stats row shows failures. It also keeps sets that show skips, unless
 * excludingSkippedTests is on. If nothing is left, it throws a QuickbuildException instead of
 * returning an empty list.
 */
package com.welremex.quickbuild.plugin.report.mstest.gadget;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Filter;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.ReportGadgetWithTable;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;
import com.welremex.quickbuild.plugin.report.mstest.MSTestPlugin;

import java.io.File;
import java.util.List;

@Editable(name="MSTest Failed Tests", category="Unit Test Reports")
public class FailedTestGadget extends ReportGadgetWithTable {

	private static final long serialVersionUID = 1L;

	/**
	 * When true, a report set with skipped tests but no failures is left out of the gadget.
	 */
	private boolean excludingSkippedTests;
	
	@Override
	protected ReportCategory getCategory() {
		return ReportHelper.getCategory(MSTestPlugin.class);
	}

	@Override
	protected TableRenderer createTableRenderer() {
		return new FailedTestGadgetRenderer(getCategory());
	}

	@Override
	protected String getToTab() {
		return "Failed Tests";
	}
	
	@Override
	protected String[] getActualReportsets() {
		String[] reportsets = super.getActualReportsets();
		// A null or empty selection fails at once with the base class's no-report-set message.
		if (reportsets == null || reportsets.length == 0)
			throw new QuickbuildException(getNoReportSetErrorMessage());
		
		ReportCategory category = getCategory();
		Build build = Context.getBuild();
		List<String> actual = Lists.newArrayList();
		
		for (String each: reportsets) {
			File dbDir = category.getReportDirOfBuild(build, each);
			// Each set's stats report is loaded with no filters, and its first row is read as the
			// totals; a set whose stats report is empty is dropped.
			DataReport report = category.loadReport(dbDir, "stats", new Filter[0]);
			if (!report.isEmpty()) {
				DataRow row = report.getRow(0);
				int failures = row.getInt("failures");
				int skips = row.getInt("skips");
				// Example: failures 0 and skips 3 keep the set only while excludingSkippedTests is
				// false; failures 1 keeps it either way.
				if (failures > 0 || (!isExcludingSkippedTests() && skips > 0))
					actual.add(each);
			}
		}

		// When every set has been filtered out, the error names the build version from Context.
		if (actual.isEmpty())
			throw new QuickbuildException("No failed tests found in specified report sets in build " + build.getVersion());
		
		return Iterables.toArray(actual, String.class);
	}

	@Editable(name="Excluding Skipped Tests")
	public boolean isExcludingSkippedTests() {
		return excludingSkippedTests;
	}

	public void setExcludingSkippedTests(boolean excludingSkippedTests) {
		this.excludingSkippedTests = excludingSkippedTests;
	}

}
