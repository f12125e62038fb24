/*
 * Publishes xUnit-style test reports for a build. It takes its report category from the plugin
 * that declares the concrete subclass and writes one stats row per build from the "testsuites"
 * data. It also caches the test and failure totals on the instance. The step failure condition is
 * a script expression evaluated against a context built with this publisher, so saveStatsReport
 * must run before isStepFailed for a condition such as "current.failures > 0" to see real counts.
 */
package com.welremex.quickbuild.plugin.report.xunit;

import com.google.common.collect.ImmutableMap;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Expressions;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.contribution.AbstractReportPlugin;
import com.welremex.quickbuild.plugin.report.engine.contribution.publisher.BuildReportPublisher;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datastore.DbStore;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Filter;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.MathUtils;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.pluginsupport.Plugin;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.File;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.hibernate.validator.constraints.NotEmpty;

public abstract class XUnitPublisher extends BuildReportPublisher {

	private static final long serialVersionUID = 1L;
	/**
	 * Left out of XStream serialization, so these totals live only on the running instance and
	 * stay zero until saveStatsReport or a setter assigns them.
	 */
	@XStreamOmitField
	private int failures;
	@XStreamOmitField
	private int tests;

	@SuppressWarnings("unchecked")
	protected Class<? extends AbstractReportPlugin> getPluginClass() {
		// The runtime class of the declaring plugin selects the category, so every subclass
		// shipped by one plugin shares that plugin's category.
		Plugin plugin = PluginManager.instance.getDeclaringPlugin(getClass());
		return (Class<? extends AbstractReportPlugin>) plugin.getClass();
	}

	public XUnitPublisher() {
		setStepFailureCondition("current.failures > 0");
		// getCategory runs inside the constructor, so the plugin lookup must already work when the
		// publisher is instantiated.
		setStepFailureMessage("Found failed tests in " + getCategory().getName());
	}

	@Override
	protected String getStatsReportName() {
		return "stats";
	}

	protected Map<String, ?> getExtraOverviewData(String reportsetName) {
		// Both links use the category name turned into a tab id, the same report set, and a fixed
		// report name.
		return ImmutableMap.<String, Object>builder()
				.put("byTestsUrl", ReportUtils.getReportsetUrl(
				getBuild(), 
				Tab.title2id(getCategory().getName()), 
				"by_test", 
				reportsetName))
				.put("failedTestsUrl", ReportUtils.getReportsetUrl(
				getBuild(), 
				Tab.title2id(getCategory().getName()), 
				"failed_tests", 
				reportsetName))
				.build();
	}

	protected void saveStatsReport() {
		GeneratorContext context = GeneratorContext.getContext();
		File dbDir = context.getWorkingDir();
		ReportCategory category = getCategory();
		DataReport statsReport = category.createReport("stats");
		// When the working directory is absent, nothing is saved and the cached totals keep their
		// earlier values.
		if (!dbDir.exists())
			return;
		CategoryDb db = category.getCategoryDb(dbDir);
		try {
			db.open(DbStore.Mode.READ_WRITE, "XUnitPublisher::saveStatsReport");
			Map<String, Object> map = category.getDefaultStats(
					db, 
					"testsuites",
					new Filter[]{});
			// A new report is built on each call, holding one row with the default stats plus
			// buildId and success_rate.
			DataRow row = statsReport.addRow();
			row.fromMap(map);
			row.setValue("buildId", Context.getBuild().getId());
			/*cache tests and failures*/
			tests = MapUtils.getLong(map, "tests", 0L).intValue();
			failures = MapUtils.getLong(map, "failures", 0L).intValue();
			// For example, 10 tests with 2 failures gives divide(8, 10), so success_rate is 0.8.
			double successRate = MathUtils.divide(tests-failures, tests);
			row.setValue("success_rate", successRate);
			category.saveReport(db, statsReport);
		} finally {
			// Closing in finally releases the database even when reading stats or saving throws.
			db.close();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean isStepFailed() {
		ScriptEngine engine = Quickbuild.getInstance(ScriptEngine.class);
		Map<String, Object> context = Context.buildEvalContext(this, null);
		// The expression must yield a Boolean: any other result type fails the cast, and null
		// fails on unboxing.
		return (Boolean) engine.evaluate(getStepFailureCondition(), context);
	}

	@Override
	protected ReportCategory getCategory() {
		return ReportHelper.getCategory(getPluginClass());
	}

	@Override
	@Editable(order=1000, description="The step failure condition is to determin whether this step will "
			+ "be failed or not. If the evaluated result is <strong>true</strong>, QuickBuild will fail this "
			+ "step and also set the whole build status to fail, otherwise, the step will be successful.")
	@Expressions({"has failed tests", "current.failures > 0", 
			"I don't care", "false"})
	@NotEmpty
	@Multiline
	@ScriptApi("Get step failure condition. A <strong>Boolean</strong> type expression string.")
	@Scriptable
	public String getStepFailureCondition() {
		// Overridden only to attach the editor and script annotations. The value itself comes from
		// the superclass.
		return super.getStepFailureCondition();
	}

	@ScriptApi("Total failures in test report.")
	public int getFailures() {
		return failures;
	}

	public void setFailures(int failures) {
		this.failures = failures;
	}

	@ScriptApi("Total tests in test report.")
	public int getTests() {
		return tests;
	}

	public void setTests(int tests) {
		this.tests = tests;
	}
	
}
