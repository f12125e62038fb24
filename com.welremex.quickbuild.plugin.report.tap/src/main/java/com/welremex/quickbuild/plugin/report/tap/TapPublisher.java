/*
 * Publish step for TAP output. saveStatsReport turns the totals of the category's testsets table
 * into one stats row per build and copies the counts into fields that scripts read. isStepFailed
 * evaluates the failure condition against an eval context built from this step, so the condition
 * sees the values saveStatsReport last left in those fields. getExtraOverviewData adds a link to
 * the by_test reportset view.
 */
package com.welremex.quickbuild.plugin.report.tap;

import com.google.common.collect.ImmutableMap;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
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

/**
 * A publish step reading Test Anything Protocol output files, one file per test set.
 */
@Editable(category="Publish", name="TAP Report", description="Publish Test Anything Protocol (TAP) output files")
@ScriptApi("This step publishes TAP output files.")
public class TapPublisher extends BuildReportPublisher {

	private static final long serialVersionUID = 1L;

	/**
	 * Filled by saveStatsReport for the failure condition; not stored with the step.
	 */
	@XStreamOmitField
	private int tests;

	@XStreamOmitField
	private int failures;

	@XStreamOmitField
	private int skips;

	@XStreamOmitField
	private int todos;

	/**
	 * These are the defaults for a new step. The condition is an expression that isStepFailed
	 * evaluates.
	 */
	public TapPublisher() {
		setStepFailureCondition("current.failures > 0");
		setStepFailureMessage("Found failed tests in TAP report.");
	}

	@Override
	protected ReportCategory getCategory() {
		return ReportHelper.getCategory(TapPlugin.class);
	}

	@Override
	protected String getStatsReportName() {
		return "stats";
	}

	/**
	 * One stats row per build with the counts summed over the test sets; tests a plan announced
	 * but that never ran count as failures.
	 */
	@Override
	protected void saveStatsReport() {
		GeneratorContext context = GeneratorContext.getContext();
		File dbDir = context.getWorkingDir();
		ReportCategory category = getCategory();
		// Without a working dir no stats are saved, and the counter fields keep whatever values
		// they already held.
		if (!dbDir.exists())
			return;

		CategoryDb db = category.getCategoryDb(dbDir);
		// open is called inside the try, so close runs in the finally block even when open throws.
		try {
			db.open(DbStore.Mode.READ_WRITE, "TapPublisher::saveStatsReport");
			Map<String, Object> map = category.getDefaultStats(db, "testsets", new Filter[0]);
			DataReport statsReport = category.createReport("stats");
			DataRow row = statsReport.addRow();
			row.fromMap(map);
			row.setValue("buildId", context.getCurrentBuild().getId());

			tests = row.getInt("tests");
			// Failures fold in the missing count. For example, failures 2 and missing 1 give 3,
			// and that total is also written back to the row.
			failures = row.getInt("failures") + row.getInt("missing");
			skips = row.getInt("skips");
			todos = row.getInt("todos");
			row.setValue("failures", failures);
			// The success rate is passes over tests, and 0 when there are no tests. For example, 7
			// passes out of 10 tests gives 0.7. The cast to double avoids integer division, which
			// would give 0.
			row.setValue("successRate", tests == 0 ? 0 : (double) row.getInt("passes") / tests);

			// Any existing stats rows for this build are deleted first, so publishing again for
			// the same build leaves one row instead of adding a duplicate.
			db.update("DELETE FROM stats WHERE buildId=" + context.getCurrentBuild().getId());
			category.saveReport(db, statsReport);
		} finally {
			db.close();
		}
	}

	@Override
	public boolean isStepFailed() {
		ScriptEngine engine = Quickbuild.getInstance(ScriptEngine.class);
		Map<String, Object> context = Context.buildEvalContext(this, null);
		// The condition must evaluate to a Boolean: any other type fails the cast, and a null
		// result fails on unboxing.
		return (Boolean) engine.evaluate(getStepFailureCondition(), context);
	}

	@Override
	protected Map<String, ?> getExtraOverviewData(String reportsetName) {
		// Builds the by_test reportset URL under the tab id that is derived from the category
		// name.
		return ImmutableMap.<String, Object>builder()
				.put("byTestUrl", ReportUtils.getReportsetUrl(getBuild(), 
						Tab.title2id(getCategory().getName()), "by_test", reportsetName))
				.build();
	}

	@ScriptApi("Total tests in TAP report.")
	public int getTests() {
		return tests;
	}

	public void setTests(int tests) {
		this.tests = tests;
	}

	@ScriptApi("Failed tests in TAP report, including planned tests that did not run.")
	public int getFailures() {
		return failures;
	}

	public void setFailures(int failures) {
		this.failures = failures;
	}

	@ScriptApi("Skipped tests in TAP report.")
	public int getSkips() {
		return skips;
	}

	public void setSkips(int skips) {
		this.skips = skips;
	}

	@ScriptApi("TODO tests in TAP report.")
	public int getTodos() {
		return todos;
	}

	public void setTodos(int todos) {
		this.todos = todos;
	}
}
