/*
 * Publishes Clover coverage into the report category and decides whether the step fails.
 * saveStatsReport reads the packages data already in the working directory's database and writes
 * one stats row for the current build. It also keeps the four coverage fractions in fields.
 * isStepFailed then evaluates the configured condition with this object in the script context, so
 * the condition reads those fields through the getters. getExtraOverviewData adds a link to the
 * by-package view of a report set.
 */
package com.welremex.quickbuild.plugin.report.clover;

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
 * A publish step reading Clover XML coverage reports (clover.xml).
 */
@Editable(category="Publish", name="Clover Report", description="Publish Clover XML coverage reports")
@ScriptApi("This step publishes the original Clover XML files.")
public class CloverPublisher extends BuildReportPublisher {

	private static final long serialVersionUID = 1L;

	/**
	 * Filled by saveStatsReport for the failure condition; not stored with the step.
	 */
	@XStreamOmitField
	private double statementCoverage;

	@XStreamOmitField
	private double branchCoverage;

	@XStreamOmitField
	private double methodCoverage;

	@XStreamOmitField
	private double totalCoverage;

	/**
	 * A condition of "false" with an empty message lets the step pass until a user configures a
	 * condition.
	 */
	public CloverPublisher() {
		setStepFailureCondition("false");
		setStepFailureMessage("");
	}

	@Override
	protected ReportCategory getCategory() {
		return ReportHelper.getCategory(CloverPlugin.class);
	}

	@Override
	protected String getStatsReportName() {
		return "stats";
	}

	/**
	 * One stats row per build: the metrics summed over the packages, and the statement, branch,
	 * method and total (element) coverage they give.
	 */
	@Override
	protected void saveStatsReport() {
		GeneratorContext context = GeneratorContext.getContext();
		File dbDir = context.getWorkingDir();
		ReportCategory category = getCategory();
		// With no working directory there is no database, so no stats row is written and the
		// coverage fields keep their previous values (0 on a new instance).
		if (!dbDir.exists())
			return;

		CategoryDb db = category.getCategoryDb(dbDir);
		try {
			// Read-write because this build's old row is deleted and the new one saved in the same
			// session.
			db.open(DbStore.Mode.READ_WRITE, "CloverPublisher::saveStatsReport");
			Map<String, Object> map = category.getDefaultStats(db, "packages", new Filter[0]);
			DataReport statsReport = category.createReport("stats");
			DataRow row = statsReport.addRow();
			// buildId and packages are set after fromMap, so they replace any same-named entry
			// copied from the map.
			row.fromMap(map);
			row.setValue("buildId", context.getCurrentBuild().getId());
			// Counts the rows of the packages table rather than summing a metric.
			row.setValue("packages", db.queryForLong("SELECT COUNT(*) FROM packages").intValue());

			// Each fraction also goes into its field for the failure condition; for example, 5
			// covered of 7 statements gives 5/7 ≈ 0.714.
			statementCoverage = ratio(row, "coveredStatements", "statements");
			branchCoverage = ratio(row, "coveredConditionals", "conditionals");
			methodCoverage = ratio(row, "coveredMethods", "methods");
			totalCoverage = ratio(row, "coveredElements", "elements");
			row.setValue("statementCoverage", statementCoverage);
			row.setValue("branchCoverage", branchCoverage);
			row.setValue("methodCoverage", methodCoverage);
			row.setValue("totalCoverage", totalCoverage);

			// Deleting this build's row first keeps a single stats row per build when the step
			// runs again.
			db.update("DELETE FROM stats WHERE buildId=" + context.getCurrentBuild().getId());
			category.saveReport(db, statsReport);
		} finally {
			db.close();
		}
	}

	/**
	 * A zero total yields 0 instead of NaN, so a report with no statements shows 0 coverage.
	 */
	private static double ratio(DataRow row, String covered, String total) {
		int t = row.getInt(total);
		return t == 0 ? 0 : (double) row.getInt(covered) / t;
	}

	@Override
	public boolean isStepFailed() {
		// Nothing is reloaded here; the fields hold what the last saveStatsReport on this object
		// set. The result is cast to Boolean, so the condition must evaluate to one.
		ScriptEngine engine = Quickbuild.getInstance(ScriptEngine.class);
		Map<String, Object> context = Context.buildEvalContext(this, null);
		return (Boolean) engine.evaluate(getStepFailureCondition(), context);
	}

	@Override
	protected Map<String, ?> getExtraOverviewData(String reportsetName) {
		// The only key, byPackageUrl, points at the by_package view of the given report set, under
		// the tab whose id comes from the category name.
		return ImmutableMap.<String, Object>builder()
				.put("byPackageUrl", ReportUtils.getReportsetUrl(getBuild(), 
						Tab.title2id(getCategory().getName()), "by_package", reportsetName))
				.build();
	}

	@ScriptApi("Statement coverage of the published report, from 0 to 1.")
	public double getStatementCoverage() {
		return statementCoverage;
	}

	public void setStatementCoverage(double statementCoverage) {
		this.statementCoverage = statementCoverage;
	}

	@ScriptApi("Branch (conditional) coverage of the published report, from 0 to 1.")
	public double getBranchCoverage() {
		return branchCoverage;
	}

	public void setBranchCoverage(double branchCoverage) {
		this.branchCoverage = branchCoverage;
	}

	@ScriptApi("Method coverage of the published report, from 0 to 1.")
	public double getMethodCoverage() {
		return methodCoverage;
	}

	public void setMethodCoverage(double methodCoverage) {
		this.methodCoverage = methodCoverage;
	}

	@ScriptApi("Total (element) coverage of the published report, from 0 to 1.")
	public double getTotalCoverage() {
		return totalCoverage;
	}

	public void setTotalCoverage(double totalCoverage) {
		this.totalCoverage = totalCoverage;
	}
}
