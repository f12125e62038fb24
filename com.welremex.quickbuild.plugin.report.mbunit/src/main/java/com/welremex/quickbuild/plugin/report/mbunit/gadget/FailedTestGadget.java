/*
 * Dashboard gadget that lists failed tests from the current build's report sets in this plugin's
 * category, drawn by FailedTestGadgetRenderer. getActualReportsets narrows the configured report
 * sets to those whose stats report shows failures, or also skips or ignores unless
 * excludingSkippedTests is set. It throws when no report set is configured or when none qualifies,
 * so the table is only built for sets that have something to show.
 */
package com.welremex.quickbuild.plugin.report.mbunit.gadget;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.ReportGadgetWithTable;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;
import com.welremex.quickbuild.plugin.report.mbunit.MBUnitPlugin;

import java.io.File;
import java.util.List;

@SuppressWarnings("unused")
@Editable(name="MBUnit Failed Tests", category = "Unit Test Reports")
public class FailedTestGadget extends ReportGadgetWithTable {

	private static final long serialVersionUID = 1L;

	/**
	 * When true, report sets with skips or ignores but no failures are left out of the gadget.
	 */
	private boolean excludingSkippedTests;
	
	@Override
	protected ReportCategory getCategory() {
		return ReportHelper.getCategory(MBUnitPlugin.class);
	}

	@Override
	protected TableRenderer createTableRenderer() {
		return new FailedTestGadgetRenderer(getCategory());
	}
	
	@Override
	protected String[] getActualReportsets() {
		String[] reportsets = super.getActualReportsets();
		// A null or empty list of configured report sets is rejected before any report is loaded.
		if (reportsets == null || reportsets.length == 0)
			throw new QuickbuildException(getNoReportSetErrorMessage());
		
		ReportCategory category = getCategory();
		Build build = Context.getBuild();
		
		List<String> actual = Lists.newArrayList();
		for (String each: reportsets) {
			File dbDir = category.getReportDirOfBuild(build, each);
			// Each report set's stats report is loaded from its directory for the build in
			// Context; an empty report leaves that set out.
			DataReport report = category.loadReport(dbDir, "stats");
			if (!report.isEmpty()) {
				DataRow row = report.getRow(0);
				int failures = row.getInt("failures");
				int skips = row.getInt("skips");
				int ignores = row.getInt("ignores");
				
				// Example: failures 0 and skips 3 keep the set only while excludingSkippedTests is
				// false; failures 1 keeps it in either case.
				if (failures > 0 || (!isExcludingSkippedTests() && (skips > 0 || ignores > 0)))
					actual.add(each);
			}
		}
		
		// Rather than returning an empty array, it raises an error naming the build version when
		// no report set qualifies.
		if (actual.isEmpty())
			throw new QuickbuildException("No failed tests found in specified report sets in build " + build.getVersion());
		return Iterables.toArray(actual, String.class);
	}
	
	@Override
	protected String getToTab() {
		return "Failed Tests";
	}

	@Editable(name="Excluding Skipped Tests")
	public boolean isExcludingSkippedTests() {
		return excludingSkippedTests;
	}

	public void setExcludingSkippedTests(boolean excludingSkippedTests) {
		this.excludingSkippedTests = excludingSkippedTests;
	}

}
