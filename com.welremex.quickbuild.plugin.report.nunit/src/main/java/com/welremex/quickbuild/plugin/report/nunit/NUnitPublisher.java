/*
 * Publishes NUnit results as a build step. saveStatsReport uses the current generator context's
 * working directory to open the category database and store a one-row stats report tagged with the
 * build id. It also copies the test, failure, skip and assert totals into fields that are not
 * serialized but are exposed to scripts. Those fields feed the step failure condition, which by
 * default fails the step when current.failures is above zero; isStepFailed evaluates it through
 * the script engine. Private migrate methods rewrite saved step documents, and NUnitChecksum
 * supplies the category for the checksum node job.
 */
package com.welremex.quickbuild.plugin.report.nunit;

import com.google.common.collect.ImmutableMap;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Expressions;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.grid.NodeJob;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.contribution.publisher.BuildReportPublisher;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datastore.DbStore;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Filter;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.File;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.collections.MapUtils;
import org.hibernate.validator.constraints.NotEmpty;

@Editable(category = "Publish", name = "NUnit Report", description = "Publish NUnit reports")
@ScriptApi("This step publishes the original NUnit XML files.")
public class NUnitPublisher extends BuildReportPublisher {

	private static final long serialVersionUID = 1L;
	
	/**
	 * The totals are omitted from the saved step XML; saveStatsReport or the setters assign them,
	 * and the script API reads them.
	 */
	@XStreamOmitField
	private int failures;

	@XStreamOmitField
	private int skips;

	@XStreamOmitField
	private int tests;

	@XStreamOmitField
	private int asserts;

	public NUnitPublisher() {
		// These are the default condition and message; isStepFailed evaluates the condition
		// against a context built from this step.
		setStepFailureCondition("current.failures > 0");
		setStepFailureMessage("Found failed tests in NUnit report.");
	}
	
	@Override
	protected ReportCategory getCategory() {
		return ReportHelper.getCategory(NUnitPlugin.class);
	}

	@Override
	protected void saveStatsReport() {
		GeneratorContext context = GeneratorContext.getContext();
		File dbDir = context.getWorkingDir();
		ReportCategory category = getCategory();
		// The report is created before the directory check, so a missing working directory returns
		// early with nothing saved and the totals left unchanged.
		DataReport statsReport = category.createReport("stats");
		if (!dbDir.exists()) {
			return;
		}
		CategoryDb db = category.getCategoryDb(dbDir);

		try {
			// The database is opened read-write because saveReport writes the stats report into
			// the same database; the finally block closes it even when the query or the save
			// throws.
			db.open(DbStore.Mode.READ_WRITE, "NUnitPublisher::saveStatsReport");

			// These are the default stats of the namespaces report with no filters; their keys
			// become the row's columns, and getInt then reads tests, failures and skips from them.
			Map<String, Object> stats = category.getDefaultStats(db, "namespaces", new Filter[0]);
			DataRow row = statsReport.addRow();
			row.fromMap(stats);
			row.setValue("buildId", Context.getBuild().getId());
			tests = row.getInt("tests");
			failures = row.getInt("failures");
			skips = row.getInt("skips");
			// Only the tests report holds asserts; the namespaces and stats reports have no such column.
			asserts = MapUtils.getIntValue(category.getDefaultStats(db, "tests", new Filter[0]), "asserts");
			// The success rate is a fraction, not a percentage: 10 tests with 2 failures give
			// (10-2)/10 = 0.8, and skips do not lower it. Zero tests yield 0 instead of dividing
			// by zero, and the Double forces floating division.
			double successRate = tests==0?0:new Double(tests-failures)/tests;
			row.setValue("success_rate", successRate);
			category.saveReport(db, statsReport);
		} finally {
			db.close();
		}
	}

	@Override
	protected String getStatsReportName() {
		return "stats";
	}

	@Override
	protected Map<String, ?> getExtraOverviewData(String reportsetName) {
		// Adds links to the by_test and failed_tests reports of the given report set, both placed
		// under the tab whose id is derived from the category name.
		return new ImmutableMap.Builder<String, String>()
				.put("byTestsUrl", ReportUtils.getReportsetUrl(getBuild(),
				Tab.title2id(getCategory().getName()), "by_test", reportsetName))
				.put("failedTestsUrl", ReportUtils.getReportsetUrl(getBuild(),
				Tab.title2id(getCategory().getName()), "failed_tests", reportsetName))
				.build();
	}
	
	/**
	 * The cast expects the expression to yield a Boolean; a non-Boolean result throws
	 * ClassCastException, and a null result throws NullPointerException on unboxing.
	 */
	public boolean isStepFailed() {
		ScriptEngine scriptEngine = Quickbuild.getInstance(ScriptEngine.class);
		Map<String, Object> context = Context.buildEvalContext(this, null);
		return (Boolean) scriptEngine.evaluate(getStepFailureCondition(), context);
	}

	/**
	 * The method is overridden only to attach editor and script annotations; the value still comes
	 * from the superclass.
	 */
	@Override
	@Editable(order=1000, description="The step failure condition is to determin whether this " +
		"step will be failed or not. If the evaluated result is <strong>true</strong>, QuickBuild " +
		"will fail this step and also set the whole build status to fail, otherwise, the step " +
		"will be successful.")
	@Expressions({"has failed tests", "current.failures > 0", "I don't care", "false"})
	@NotEmpty
	@Multiline
	@ScriptApi(value="Get step failure condition. A <strong>Boolean</strong> type expression string.")
	@Scriptable
	public String getStepFailureCondition() {
		return super.getStepFailureCondition();
	}

	@ScriptApi(value="Total failed tests in NUnit report.")
	public int getFailures() {
		return failures;
	}

	public void setFailures(int failures) {
		this.failures = failures;
	}

	@ScriptApi(value="Total skipped tests in NUnit report.")
	public int getSkips() {
		return skips;
	}

	public void setSkips(int skips) {
		this.skips = skips;
	}

	@ScriptApi(value="Total tests in NUnit report.")
	public int getTests() {
		return tests;
	}

	public void setTests(int tests) {
		this.tests = tests;
	}

	@ScriptApi(value="Total asserts in NUnit report.")
	public int getAsserts() {
		return asserts;
	}

	public void setAsserts(int asserts) {
		this.asserts = asserts;
	}

	@SuppressWarnings("unused")
	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		dom.setValue("stepFailureCondition", "current.failures > 0");
		dom.setValue("stepFailureMessage", "Found failed tests in NUnit report.");
	}

	@SuppressWarnings("unused")
	private void migrate2(VersionedDocument dom, Stack<Integer> versions) {
		// Four zeros are pushed only when the version stack is empty; a non-empty stack is left
		// untouched.
		if (versions.empty()) {
			versions.push(0);
			versions.push(0);
			versions.push(0);
			versions.push(0);
		}
	}

	@SuppressWarnings("unused")
	private void migrate3(VersionedDocument dom, Stack<Integer> versions) {
		// Drops the stored total elements, which match the omitted total fields above, and a
		// duration element that no field in this class holds.
		removeElement(dom, "duration");
		removeElement(dom, "failures");
		removeElement(dom, "skips");
		removeElement(dom, "tests");
		removeElement(dom, "asserts");
	}

	@Override
	protected Class<? extends NodeJob> getChecksumJob() {
		return NUnitChecksum.class;
	}

	/**
	 * It is a static nested class, so it can be created without an enclosing publisher, and it
	 * resolves the category by plugin class just as getCategory does.
	 */
	public static class NUnitChecksum extends BuildReportPublisher.ChecksumJob {

		@Override
		protected ReportCategory getCategory() {
			return ReportHelper.getCategory(NUnitPlugin.class);
		}
	}
}
