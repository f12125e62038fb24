/*
 * Publishes JUnit reports as a build step and decides from their totals whether the step fails.
 * saveStatsReport opens the category database in the generator's working directory, builds one
 * stats row from the default package stats, adds the build id and a success rate, and caches the
 * test, error, failure and skip counts in fields. The getters expose those counts to the step
 * failure condition, which isStepFailed evaluates in a context built from this step.
 */
package com.welremex.quickbuild.plugin.report.junit;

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
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.MathUtils;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.File;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.collections.MapUtils;
import org.hibernate.validator.constraints.NotEmpty;

@Editable(category="Publish", name="JUnit Report", description="Publish JUnit reports")
@ScriptApi("This step publishes the original JUnit XML files.")
public class JUnitPublisher extends BuildReportPublisher {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Counts cached by saveStatsReport; XStreamOmitField keeps them out of the saved step
	 * settings.
	 */
	@XStreamOmitField
	private int errors;
	@XStreamOmitField
	private int failures;
	@XStreamOmitField
	private int tests;
	@XStreamOmitField
	private int skips;
	
	/**
	 * Default failure rule: any error or failure fails the step, while skipped tests do not.
	 */
	public JUnitPublisher() {
		setStepFailureCondition("current.errors + current.failures > 0");
		setStepFailureMessage("Found failed tests in JUnit report.");
	}
	
	@Override
	protected ReportCategory getCategory() {
		return ReportHelper.getCategory(JUnitPlugin.class);
	}

	@Override
	protected String getStatsReportName() {
		return "stats";
	}
	
	@Override
	protected void saveStatsReport() {
		GeneratorContext context = GeneratorContext.getContext();
		File dbDir = context.getWorkingDir();
		
		ReportCategory category = getCategory();
		// The report is created before the directory check, but if the working directory is
		// missing nothing is saved and the four counts keep their previous values.
		DataReport statsReport = category.createReport("stats");
		
		if (!dbDir.exists()) return;
		
		CategoryDb db = category.getCategoryDb(dbDir);
		try {
			// Opened read-write because saveReport writes the stats row; the finally block closes
			// it even if reading stats or saving throws.
			db.open(DbStore.Mode.READ_WRITE, "JUnitPublisher::saveStatsReport");
			
			Map<String, Object> map = category.getDefaultStats(db, "packages");
			DataRow row = statsReport.addRow();
			row.fromMap(map);
			row.setValue("buildId", Context.getBuild().getId());
			
			// MapUtils.getLong returns the 0 default when a key is absent or not numeric, so a
			// missing total reads as zero before the long is narrowed to int.
			tests = (int) MapUtils.getLong(map, "tests", 0L).longValue();
			errors = (int) MapUtils.getLong(map, "errors", 0L).longValue();
			failures = (int) MapUtils.getLong(map, "failures", 0L).longValue();
			skips = (int) MapUtils.getLong(map, "skips", 0L).longValue();
			
			// Only tests that did not error, fail or skip count as successes, e.g. 10 tests with 1
			// error, 2 failures and 1 skip give 6 divided by 10, which is 0.6.
			double successRate = MathUtils.divide(tests - errors - failures - skips, tests);
			row.setValue("success_rate", successRate);
			
			category.saveReport(db, statsReport);
		} finally {
			db.close();
		}
	}
	
	@Override
	protected Map<String, ?> getExtraOverviewData(String reportsetName) {
		// Adds links to the by_test and failed_tests reports of the given report set, under the
		// tab id derived from the category name.
		return ImmutableMap.<String, Object>builder()
				.put("byTestsUrl", 
						ReportUtils.getReportsetUrl(getBuild(), Tab.title2id(getCategory().getName()), "by_test", reportsetName))
				.put("failedTestsUrl", 
						ReportUtils.getReportsetUrl(getBuild(), Tab.title2id(getCategory().getName()), "failed_tests", reportsetName))
				.build();
	}
	
	@Override
	public boolean isStepFailed() {
		ScriptEngine em = Quickbuild.getInstance(ScriptEngine.class);
		Map<String, Object> context = Context.buildEvalContext(this, null);
        // The condition must evaluate to a Boolean: the cast throws for any other result type, and
        // unboxing throws on null.
        return (Boolean) em.evaluate(getStepFailureCondition(), context);
	}
	
	/* ------------------------------------------------------------------------
	 * Methods as provider for expression context.
	 * ------------------------------------------------------------------------ */
	@Editable(order=1000, description="The step failure condition is to determin whether this step will be failed or not. "
			+ "If the evaluated result is <strong>true</strong>, QuickBuild will fail this step and also set the whole build "
			+ "status to fail, otherwise, the step will be successful.")
	@Expressions({"has failed tests", "current.errors + current.failures > 0", 
		"I don't care", "false"})	
	@NotEmpty
	@Multiline
	@ScriptApi("Get step failure condition. A <strong>Boolean</strong> type expression string.")
	@Scriptable
	@Override
	public String getStepFailureCondition() {
		// Overridden only to carry the editor and script annotations above; the value is kept by
		// the base class.
		return super.getStepFailureCondition();
	}

	@ScriptApi("Total errors in JUnit report.")
	public int getErrors() {
		return errors;
	}

	public void setErrors(int errors) {
		this.errors = errors;
	}

	@ScriptApi("Total failures in JUnit report.")
	public int getFailures() {
		return failures;
	}

	public void setFailures(int failures) {
		this.failures = failures;
	}

	@ScriptApi("Total tests in JUnit report.")
	public int getTests() {
		return tests;
	}

	public void setTests(int tests) {
		this.tests = tests;
	}

	@ScriptApi("Total skipped tests in JUnit report.")
	public int getSkipped() {
		return skips;
	}

	public void setSkipped(int skips) {
		this.skips = skips;
	}

	@Override
	protected Class<? extends NodeJob> getChecksumJob() {
		return JUnitChecksum.class;
	}
	
	/**
	 * Node job returned by getChecksumJob; it only has to name the JUnit category.
	 */
	public static class JUnitChecksum extends ChecksumJob {
		
		@Override
		protected ReportCategory getCategory() {
			return ReportHelper.getCategory(JUnitPlugin.class);
		}
	}
	
	// The migrateN methods upgrade stored step settings and are invoked by the migration framework.
	private void migrate1(VersionedDocument vd, Stack<Integer> versions) {
		// Gives old stored steps the same failure condition and message that the constructor gives
		// new ones.
		vd.setValue("stepFailureCondition", "current.errors + current.failures > 0");
	    vd.setValue("stepFailureMessage", "Found failed tests in JUnit report.");
	}
	
	private void migrate2(VersionedDocument dom, Stack<Integer> versions) {
		// Seeds the stack with four zeros only when it is empty; a stack that already holds
		// versions is left unchanged.
		if (versions.empty()) {
			versions.push(0);
			versions.push(0);
			versions.push(0);
			versions.push(0);
		}
	}
	
	private void migrate3(VersionedDocument dom, Stack<Integer> versions) {
		// Removes the tests, errors, failures and duration elements from the stored document; the
		// count fields are not serialized and are filled by saveStatsReport.
		removeElement(dom, "tests");
		removeElement(dom, "errors");
		removeElement(dom, "failures");
		removeElement(dom, "duration");
	}
}
