/*
 * Publishes MSTest results as a build report step. saveStatsReport reads aggregate stats from the
 * category database under the generator's working directory. It saves them as one "stats" row with
 * the build id and a success rate, and caches the test, failure and skip counts in fields. The
 * step failure condition reads those fields as "current", so isStepFailed gives meaningful results
 * only after saveStatsReport has run.
 */
package com.welremex.quickbuild.plugin.report.mstest;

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
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.contribution.publisher.BuildReportPublisher;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datastore.DbStore;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.MathUtils;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.File;
import java.util.Map;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(category="Publish", name="MSTest Report", description="Publish MSTest reports")
@ScriptApi("This step publishes the original MSTest report files.")
public class MSTestPublisher extends BuildReportPublisher {
	private static final long serialVersionUID = 1L;

	/**
	 * Filled by saveStatsReport and excluded from XStream serialization, so the counts live only
	 * for the current run and default to 0.
	 */
	@XStreamOmitField
	private int tests;

	@XStreamOmitField
	private int failures;
	
	@XStreamOmitField
	private int skips;

	/**
	 * By default the step fails as soon as one failed test was counted.
	 */
	public MSTestPublisher() {
		setStepFailureCondition("current.failures > 0");
		setStepFailureMessage("Found failed tests in MSTest report.");
	}
	
	protected ReportCategory getCategory() {
		return ReportHelper.getCategory(MSTestPlugin.class);
	}
	
	@Override
	protected void saveStatsReport() {
		GeneratorContext context = GeneratorContext.getContext();
		File dbDir = context.getWorkingDir();
		
		ReportCategory category = getCategory();
		// The report is created before the directory check. When the directory is missing nothing
		// is saved, and the counters keep their previous values.
		DataReport statsReport = category.createReport("stats");
		if (!dbDir.exists()) {
			return;
		}
		
		CategoryDb db = category.getCategoryDb(dbDir);
		try {
			// The database must be open before stats are read or the report is saved; the finally
			// block closes it even if either step throws.
			db.open(DbStore.Mode.READ_WRITE, "MSTestPublisher::saveStatsReport");
			
			Map<String, Object> stats = category.getDefaultStats(db, "namespaces");
			DataRow row = statsReport.addRow();
			row.fromMap(stats);
			row.setValue("buildId", Context.getBuild().getId());
			tests = row.getInt("tests");
			failures = row.getInt("failures");
			skips = row.getInt("skips");
			
			// Skips are not subtracted: with 10 tests, 2 failures and 3 skips the rate is (10 - 2)
			// / 10 = 0.8.
			double successRate = MathUtils.divide(tests - failures, tests);
			row.setValue("success_rate", successRate); 
			
			category.saveReport(db, statsReport);
		} finally {
			db.close();
		}
	}

	@Override
	protected String getStatsReportName() {
		// Same name as the report created in saveStatsReport.
		return "stats";
	}

	/**
	 * Links to the "by_test" and "failed_tests" reportsets for the given reportset name, under the
	 * tab id derived from the category name.
	 */
	protected Map<String, ?> getExtraOverviewData(String reportsetName) {
		return ImmutableMap.<String, Object>builder()
				.put("byTestsUrl", ReportUtils.getReportsetUrl(getBuild(),
						Tab.title2id(getCategory().getName()), "by_test", reportsetName))
				.put("failedTestsUrl", ReportUtils.getReportsetUrl(getBuild(),
						Tab.title2id(getCategory().getName()), "failed_tests", reportsetName))
				.build();
	}

	/**
	 * This publisher goes into the evaluation context, and the result is cast and unboxed, so the
	 * expression has to yield a Boolean.
	 */
	public boolean isStepFailed() {
		ScriptEngine em = Quickbuild.getInstance(ScriptEngine.class);
		Map<String, Object> context = Context.buildEvalContext(this, null);
		return (Boolean) em.evaluate(getStepFailureCondition(), context);
	}
	
	/**
	 * Overridden only to attach editor metadata, preset expressions and the non-empty constraint.
	 */
	@Override
	@Editable(order=1000,
			description="The step failure condition is to determin whether this step will be failed or not. "
					+ "If the evaluated result is <strong>true</strong>, QuickBuild will fail this step "
					+ "and also set the whole build status to fail, otherwise, the step will be successful.")
	@Expressions({
		"has failed tests", "current.failures > 0", 
		"I don't care", "false"})
	@NotEmpty
	@Multiline
	@ScriptApi("Get step failure condition. A <strong>Boolean</strong> type expression string.")
	@Scriptable
	public String getStepFailureCondition() {
		return super.getStepFailureCondition();
	}

	@ScriptApi("Total tests in MSTest report.")
	public int getTests() {
		return tests;
	}

	public void setTests(int tests) {
		this.tests = tests;
	}

	@ScriptApi("Total failures in MSTest report.")
	public int getFailures() {
		return failures;
	}

	public void setFailures(int failures) {
		this.failures = failures;
	}

	@ScriptApi("Total skipped tests in MSTest report.")
	public int getSkips() {
		return skips;
	}

	public void setSkips(int skips) {
		this.skips = skips;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected Class<? extends NodeJob> getChecksumJob() {
		// Casting through the raw Class type lets the nested checksum class be returned as a
		// NodeJob subclass.
		return (Class<? extends NodeJob>) (Class) MSTestChecksum.class;
	}

	public static class MSTestChecksum extends ChecksumJob {
		protected ReportCategory getCategory() {
			return ReportHelper.getCategory(MSTestPlugin.class);
		}
	}
}
