/*
 * Provides a dashboard gadget that lists failed TestNG methods in a table. getActualReportsets
 * loads each configured report set's stats report for the current build. It keeps a set if the set
 * has errors, and also if it has skips unless excludingSkippedTests is set. It throws when no sets
 * are configured or when none qualify, so it never returns an empty array.
 */
package com.welremex.quickbuild.plugin.report.testng.gadget;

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
import com.welremex.quickbuild.plugin.report.testng.TestNGPlugin;

import java.io.File;
import java.util.List;

@Editable(name="TestNG Failed Methods", category="Unit Test Reports")
public class FailedMethodGadget extends ReportGadgetWithTable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * When true, skipped tests alone don't make a report set count as failed, and only errors do.
	 */
	private boolean excludingSkippedTests;
	
	@Override
	protected ReportCategory getCategory() {
		return ReportHelper.getCategory(TestNGPlugin.class);
	}

	@Override
	protected TableRenderer createTableRenderer() {
		return new FailedMethodGadgetRenderer(getCategory());
	}

	@Override
	protected String getToTab() {
		return "Failed Methods";
	}

	@Override
	protected String[] getActualReportsets() {
		String[] reportsets = super.getActualReportsets();
		if (reportsets == null || reportsets.length == 0)
			throw new QuickbuildException(getNoReportSetErrorMessage());
		
		ReportCategory category = getCategory();
		Build build = Context.getBuild();
		List<String> actual = Lists.newArrayList();
		for (String each: reportsets) {
			File dbDir = category.getReportDirOfBuild(build, each);
			// Reads the "stats" report with no filters and consults only its first row; a set
			// whose stats report is empty is left out.
			DataReport report = category.loadReport(dbDir, "stats", new Filter[0]);
			if (!report.isEmpty()) {
				DataRow row = report.getRow(0);
				int errors = row.getInt("errors");
				int skips = row.getInt("skips");
				// With 0 errors and 2 skips, the set is kept unless skipped tests are excluded;
				// with 1 error, it is kept either way.
				if (errors > 0 || (!isExcludingSkippedTests() && skips > 0))
					actual.add(each);
			}
		}
		// An empty result becomes an error that names the build version.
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
