/*
 * Build step that publishes TestNG reports and decides from them whether the step fails.
 * saveStatsReport computes one stats row from the suites data in the working directory, saves it
 * as the stats report, and caches the method, error and skip counts in fields. isStepFailed
 * evaluates the failure condition script in a context built from this step. The remaining members
 * supply report links, the checksum job, and migrations of the stored step settings.
 */
package com.welremex.quickbuild.plugin.report.testng;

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
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Filter;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.File;
import java.util.Map;
import java.util.Stack;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(category = "Publish", name = "TestNG Report", description = "Publish TestNG reports")
@ScriptApi("This step publishes the original TestNG XML files.")
public class TestNGPublisher extends BuildReportPublisher {
	private static final long serialVersionUID = 1L;
	
	/**
	 * The three counts are excluded from XStream serialization, so they exist only in memory. They
	 * stay 0 until saveStatsReport fills them.
	 */
	@XStreamOmitField
	private int methods;

	@XStreamOmitField
	private int errors;

	@XStreamOmitField
	private int skips;
	
	public TestNGPublisher() {
		// By default the step fails when any error was counted.
		setStepFailureCondition("current.errors > 0");
		setStepFailureMessage("Found failed tests in TestNG report.");
	}
 
	@Override
	protected ReportCategory getCategory() {
		return ReportHelper.getCategory(TestNGPlugin.class);
	}
 
	@Override
	protected void saveStatsReport() {
		GeneratorContext context = GeneratorContext.getContext();
		ReportCategory category = getCategory();
		File dbDir = context.getWorkingDir();
		// With no working directory nothing is saved, and the counts keep their previous values.
		if(!dbDir.exists()) return;

		DataReport statsReport = category.createReport("stats");
		Map<String, Object> stats = category.getDefaultStats(dbDir, "suites", new Filter[0]);
		DataRow row = statsReport.addRow();
		row.fromMap(stats);
		row.setValue("buildId", context.getCurrentBuild().getId());
		methods = row.getInt("methods");
		errors = row.getInt("errors");
		skips = row.getInt("skips");
		// The success rate is the share of methods without errors, so skipped methods count toward
		// it; 10 methods with 2 errors give 0.8. With 0 methods the rate is stored as 0 instead of
		// dividing by zero.
		row.setValue("success_rate", methods == 0 ? 0 : new Double(methods-errors)/methods);
		category.saveReport(dbDir, statsReport);
	}
 
	@Override
	protected Map<String, ?> getExtraOverviewData(String reportsetName) {
		// Both links point into this category's tab for the given report set, one to the by_method
		// report and one to the failed_tests report.
		return ImmutableMap.<String, Object>builder()
				.put("byMethodsUrl", ReportUtils.getReportsetUrl(getBuild(), Tab.title2id(getCategory().getName()), "by_method", reportsetName))
				.put("failedMethodsUrl", ReportUtils.getReportsetUrl(getBuild(), Tab.title2id(getCategory().getName()), "failed_tests", reportsetName))
				.build();
	}

	@Override
	protected String getStatsReportName() {
		return "stats";
	}
 
	@Override
	public boolean isStepFailed() {
		// Evaluate the step failure condition, return true if the condition is true
		ScriptEngine em = Quickbuild.getInstance(ScriptEngine.class);
		Map<String, Object> context = Context.buildEvalContext(this, null);
		// The expression must yield a Boolean; a null or non-Boolean result fails the cast or
		// unboxing with an exception.
		return (Boolean) em.evaluate(getStepFailureCondition(), context);
	}
 
	@Editable(order = 1000, description = "The step failure condition is to determin whether this step will be failed or not. If "
			+ "the evaluated result is <strong>true</strong>, QuickBuild will fail this step and also set the whole build status "
			+ "to fail, otherwise, the step will be successful.")
	@Expressions({"has failed tests", "current.errors > 0", "I don't care", "false"})
	@NotEmpty
	@Multiline
	@ScriptApi("Get step failure condition. A <strong>Boolean</strong> type expression string.")
	@Scriptable
	@Override
	public String getStepFailureCondition() {
		return super.getStepFailureCondition();
	}

	@ScriptApi("Total methods in TestNG report.")
	public int getMethods() {
		return methods;
	}
 
	public void setMethods(int methods) {
		this.methods = methods;
	}

	@ScriptApi("Total errors in TestNG report.")
	public int getErrors() {
		return errors;
	}
 
	public void setErrors(int errors) {
		this.errors = errors;
	}

	@ScriptApi("Total skipped runs in TestNG report.")
	public int getSkips() {
		return skips;
	}
 
	public void setSkips(int skips) {
		this.skips = skips;
	}
 
	/**
	 * Set default step failure condition and step failure message.
	 */
	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		dom.setValue("stepFailureCondition", "current.errors > 0");
		dom.setValue("stepFailureMessage", "Found failed tests in TestNG report.");
	}
 
	/**
	 * Mark an existing report without versions as initialized version.
	 */
	private void migrate2(VersionedDocument dom, Stack<Integer> versions) {
		// Four zeros are pushed only when the step has no recorded versions; a stack that already
		// holds entries is left unchanged.
		if(versions.empty()) {
			versions.push(0);
			versions.push(0);
			versions.push(0);
			versions.push(0);
		}
	}

	/**
	 * Remove duration, methods, errors, skips elements.
	 */
	private void migrate3(VersionedDocument dom, Stack<Integer> versions) {
		// Strips from the stored step document the elements behind the three omitted count fields,
		// plus a duration element.
		removeElement(dom, "duration");
		removeElement(dom, "methods");
		removeElement(dom, "errors");
		removeElement(dom, "skips");
	}

	@Override
	protected Class<? extends NodeJob> getChecksumJob() {
		// This uses the same raw-Class double cast as the plugin, here to fit TestNGChecksum to
		// the NodeJob wildcard.
		return (Class<? extends NodeJob>) (Class) TestNGChecksum.class;
	}
 
	/**
	 * Gets the category through the plugin class, the same way the publisher does.
	 */
	public static class TestNGChecksum extends ChecksumJob {
 
		@Override
		protected ReportCategory getCategory() {
			return ReportHelper.getCategory(TestNGPlugin.class);
		}
	}
}
