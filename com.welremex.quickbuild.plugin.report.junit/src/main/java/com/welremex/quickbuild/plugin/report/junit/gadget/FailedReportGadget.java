/*
 * Dashboard gadget that lists failed JUnit tests of the current build. It narrows the configured
 * report sets to those whose stats show errors or failures, or skips when skipped tests are not
 * excluded. Its table renderer narrows rows in the same way when skips are excluded.
 */
package com.welremex.quickbuild.plugin.report.junit.gadget;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datastore.ReportDataSource;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.FilterDef;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.SqlClauseFilterDef;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.renderer.gadget.ReportGadgetWithTable;
import com.welremex.quickbuild.plugin.report.engine.renderer.table.TableRenderer;
import com.welremex.quickbuild.plugin.report.junit.JUnitPlugin;

import java.io.File;
import java.util.List;

@Editable(name="JUnit Failed Tests", category="Unit Test Reports")
public class FailedReportGadget extends ReportGadgetWithTable {

	private static final long serialVersionUID = 1L;

	/**
	 * When true, skipped tests neither qualify a report set nor show in the table.
	 */
	private boolean excludingSkippedTests;
	
	@Override
	protected ReportCategory getCategory() {
		return ReportHelper.getCategory(JUnitPlugin.class);
	}
	
	@Override
	protected TableRenderer createTableRenderer() {
		TableRenderer r = new FailedTestGadgetRenderer(getCategory());
		if (isExcludingSkippedTests()) {
			ReportDataSource ds = r.getDataSource();
			SqlClauseFilterDef fd = new SqlClauseFilterDef();
			// Keeps only ERROR and FAILURE rows whose diffStatus is not REMOVED. This one clause
			// is set as the data source's only simple filter.
			fd.setSql("((status = 'ERROR') or (status = 'FAILURE')) and (diffStatus != 'REMOVED')");
			ds.setSimpleFilters(ImmutableList.<FilterDef>of(fd));
		}
		return r;
	}

	@Override
	protected String[] getActualReportsets() {
		String[] reportsets = super.getActualReportsets();
		// Null or empty report sets throw the no-report-set message instead of returning nothing.
		if (reportsets == null || reportsets.length == 0) {
			throw new QuickbuildException(getNoReportSetErrorMessage());
		} else {
			ReportCategory category = getCategory();
			Build build = Context.getBuild();
			List<String> actual = Lists.newArrayList();
			for (String each: reportsets) {
				File dbDir = category.getReportDirOfBuild(build, each);
				// Reads the stats report of each set for this build. A set whose stats report is
				// empty is dropped.
				DataReport report = category.loadReport(dbDir, "stats");
				if (!report.isEmpty()) {
					DataRow row = report.getRow(0);
					int failures = row.getInt("failures");
					int errors = row.getInt("errors");
					int skips = row.getInt("skips");
					// && binds tighter than ||, so skips count only when they are not excluded.
					// For example, 0 errors, 0 failures and 3 skips qualifies only when the flag
					// is off.
					if (errors > 0 || failures > 0 || !isExcludingSkippedTests() && skips > 0) {
						actual.add(each);
					}
				}
			}
			// Throws when no set qualifies, naming the build version.
			if (actual.isEmpty()) {
				throw new QuickbuildException("No failed tests found in specified report sets in build " + build.getVersion());
			} else {
				return Iterables.toArray(actual, String.class);
			}
		}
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
