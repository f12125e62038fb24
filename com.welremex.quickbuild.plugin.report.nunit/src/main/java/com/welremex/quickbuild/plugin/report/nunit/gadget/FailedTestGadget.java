/*
 * Dashboard gadget listing NUnit failed tests for the build in Context, shown in a
 * FailedTestGadgetRenderer table and naming "Failed Tests" as its target tab. Before rendering, it
 * narrows the configured report sets to those whose stats row shows failures, or shows skips
 * unless excludingSkippedTests is set.
 */
package com.welremex.quickbuild.plugin.report.nunit.gadget;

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
import com.welremex.quickbuild.plugin.report.nunit.NUnitPlugin;

import java.io.File;
import java.util.List;

@Editable(name="NUnit Failed Tests", category="Unit Test Reports")
public class FailedTestGadget extends ReportGadgetWithTable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * When true, skipped tests alone do not make a report set count as failed.
	 */
	private boolean excludingSkippedTests;
	
	@Override
	protected ReportCategory getCategory() {
		return ReportHelper.getCategory(NUnitPlugin.class);
	}

	@Override
	protected TableRenderer createTableRenderer() {
		return new FailedTestGadgetRenderer(getCategory());
	}

	@Override
	protected String getToTab() {
		return "Failed Tests";
	}

	/**
	 * Throws when no report sets are configured, or when none of them holds failures (or skips, if
	 * they are counted) for the current build.
	 */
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
			// Only the first row of each set's "stats" report is read, and a set whose stats
			// report is empty is dropped.
			DataReport report = category.loadReport(dbDir, "stats", new Filter[0]);
			if (!report.isEmpty()) {
				DataRow row = report.getRow(0);
				int failures = row.getInt("failures");
				int skips = row.getInt("skips");
				// Example: failures 0 and skips 3 keeps the set unless skipped tests are excluded,
				// while failures 1 keeps it either way.
				if (failures > 0 || (!isExcludingSkippedTests() && skips > 0))
					actual.add(each);
			}
		}
		if (actual.isEmpty()) {
			throw new QuickbuildException("No failed tests found in specified report sets in build " 
					+ build.getVersion());
		}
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
