/*
 * Publishes MBUnit test reports as a build step and decides from their totals whether the step
 * fails. saveStatsReport opens the category database in the working directory, reads the default
 * statistics over the "namespaces" data, and saves them as one "stats" row tagged with the build
 * id and a success rate. It also copies the run, failure, ignore, skip and assert counts into
 * fields that scripts can read. isStepFailed evaluates the failure condition against an evaluation
 * context built from this step, so the counts it can use are those left by saveStatsReport or by
 * the setters. The migrate methods adjust stored step documents, and the nested checksum job
 * reuses the same report category.
 */
package com.welremex.quickbuild.plugin.report.mbunit;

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
import com.welremex.quickbuild.plugin.report.engine.util.MathUtils;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.File;
import java.util.Map;
import java.util.Stack;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(category="Publish", name="MBUnit Report", description=
		"Publish MBUnit reports")
@ScriptApi("This step publishes the original MBUnit XML files.")
public class MBUnitPublisher extends BuildReportPublisher {

	private static final long serialVersionUID = 1L;

	/**
	 * The counts are left out of XStream serialization, so they start at zero on a fresh instance
	 * and are filled only by saveStatsReport or the setters.
	 */
	@XStreamOmitField
	private int failures;
	
	@XStreamOmitField
	private int skips;
	
	@XStreamOmitField
	private int ignores;
	
	@XStreamOmitField
	private int runs;
	
	@XStreamOmitField
	private int asserts;
	
	public MBUnitPublisher() {
		// By default the step fails as soon as one failed test is counted.
		setStepFailureCondition("current.failures > 0");
		setStepFailureMessage("Found failed tests in MBUnit report.");
	}
	
	@Override
	protected ReportCategory getCategory() {
		return ReportHelper.getCategory(MBUnitPlugin.class);
	}

	@Override
	protected void saveStatsReport() {
		GeneratorContext context = GeneratorContext.getContext();
		File dbDir = context.getWorkingDir();
		
		ReportCategory category = getCategory();
		DataReport statsReport = category.createReport("stats");
		
		// Without a working directory the method returns before any database access, and the
		// counts keep their current values, which are zero on a fresh instance, so the default
		// condition then passes.
		if (!dbDir.exists()) return;
		
		CategoryDb db = category.getCategoryDb(dbDir);

		try {
			db.open(DbStore.Mode.READ_WRITE, "MBUnitPublisher::saveStatsReport");

			// An empty filter array means the stats cover all namespace rows.
			Map<String, Object> stats = category.getDefaultStats(db, "namespaces", new Filter[0]);
			
			DataRow row = statsReport.addRow();
			row.fromMap(stats);
			row.setValue("buildId", Context.getBuild().getId());
			
			runs = row.getInt("runs");
			failures = row.getInt("failures");
			ignores = row.getInt("ignores");
			skips = row.getInt("skips");
			asserts = row.getInt("asserts");
			
			// The success rate is the share of runs that did not fail; for example, 10 runs with 2
			// failures gives 8/10 = 0.8.
			double successRate = MathUtils.divide(runs-failures, runs);
			row.setValue("success_rate", successRate);
			
			category.saveReport(db, statsReport);
		} finally {
			// Closing in finally releases the read-write database handle even when reading or
			// saving throws.
			db.close();
		}
	}

	@Override
	protected Map<String, ?> getExtraOverviewData(String reportsetName) {
		// Builds links to the "by_test" and "failed_tests" reportsets of this category's tab, and
		// the tab id is derived from the category name.
		return ImmutableMap.<String, Object>builder()
				.put("byTestsUrl", ReportUtils.getReportsetUrl(getBuild(), Tab.title2id(getCategory().getName()), "by_test", reportsetName))
				.put("failedTestsUrl", ReportUtils.getReportsetUrl(getBuild(), Tab.title2id(getCategory().getName()), "failed_tests", reportsetName))
				.build();
	}

	@Override
	protected String getStatsReportName() {
		return "stats";
	}
	
	@Override
	public boolean isStepFailed() {
    	ScriptEngine em = Quickbuild.getInstance(ScriptEngine.class);
    	Map<String, Object> context = Context.buildEvalContext(this, null);
    	// The result is cast and unboxed, so a condition that yields a non-Boolean throws
    	// ClassCastException and one that yields null throws NullPointerException.
    	return (Boolean) em.evaluate(getStepFailureCondition(), context);
	}

	@Editable(order=1000, description="The step failure condition is to determin " +
			"whether this step will be failed or not. If the evaluated result is " +
			"<strong>true</strong>, QuickBuild will fail this step and also set " +
			"the whole build status to fail, otherwise, the step will be successful.")
	@Expressions({"has failed tests", "current.failures > 0", "I don't care", "false"})
    @NotEmpty
    @Multiline
	@ScriptApi("Get step failure condition. A <strong>Boolean</strong> type expression string.")
	@Scriptable
	@Override
	public String getStepFailureCondition() {
		// The override only attaches editing, expression and script annotations and keeps the
		// inherited value.
		return super.getStepFailureCondition();
	}

	@ScriptApi("Total failed runs in MBUnit report.")
	public int getFailures() {
		return failures;
	}

	public void setFailures(int failures) {
		this.failures = failures;
	}

	@ScriptApi("Total skipped runs in MBUnit report.")
	public int getSkips() {
		return skips;
	}

	public void setSkips(int skips) {
		this.skips = skips;
	}
	
	@ScriptApi("Total ignored runs in MBUnit report.")	
	public int getIgnores() {
		return ignores;
	}

	public void setIgnores(int ignores) {
		this.ignores = ignores;
	}
	
	@ScriptApi("Total runs in MBUnit report.")
	public int getRuns() {
		return runs;
	}
	
	public void setRuns(int runs) {
		this.runs = runs;
	}
	
	@ScriptApi("Total asserts in MBUnit report.")	
	public int getAsserts() {
		return asserts;
	}

	public void setAsserts(int asserts) {
		this.asserts = asserts;
	}
	
	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		// Gives older documents the same defaults that the constructor sets on new instances.
		dom.setValue("stepFailureCondition", "current.failures > 0");
		dom.setValue("stepFailureMessage", "Found failed tests in MBUnit report.");
	}
	
	private void migrate2(VersionedDocument dom, Stack<Integer> versions) {
		// Pushes four zero entries only when the versions stack is empty, and leaves a non-empty
		// stack as it is.
		if (versions.empty()) {
			versions.push(0);
			versions.push(0);
			versions.push(0);
			versions.push(0);
		}
	}
	
	private void migrate3(VersionedDocument dom, Stack<Integer> versions) {
		// Drops the stored count elements, because those fields are no longer serialized, along
		// with a duration element that has no field here.
		removeElement(dom, "failures");
		removeElement(dom, "skips");
		removeElement(dom, "ignores");
		removeElement(dom, "runs");
		removeElement(dom, "asserts");
		removeElement(dom, "duration");
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	protected Class<? extends NodeJob> getChecksumJob() {
		// Returns the nested job class so that checksum work runs against the MBUnit category.
		return (Class<? extends NodeJob>) (Class) MBUnitChecksum.class;
	}
	
	/**
	 * Overrides only the category lookup, giving it the same category as the publisher's
	 * getCategory.
	 */
	public static class MBUnitChecksum extends ChecksumJob {
		
		@Override
		protected ReportCategory getCategory() {
			return ReportHelper.getCategory(MBUnitPlugin.class);
		}
		
	}	
	
}
