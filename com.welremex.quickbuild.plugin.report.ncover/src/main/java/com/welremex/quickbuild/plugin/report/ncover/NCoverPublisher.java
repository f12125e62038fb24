/*
 * Publishes NCover coverage reports as a build step. saveStatsReport reads the default build
 * statistics from the category database in the working directory, derives an average complexity,
 * records the maximum complexity and the coverage figures, and saves them as a "stats" report row
 * for the current build. The counts and coverage values are also kept in fields exposed to
 * scripts, so the step failure condition evaluated by isStepFailed can test them. Those fields are
 * left out of XStream serialization, and migrate3 strips matching elements from stored documents.
 * A nested checksum job uses the same report category.
 */
package com.welremex.quickbuild.plugin.report.ncover;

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
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.File;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.collections.MapUtils;
import org.hibernate.validator.constraints.NotEmpty;

@Editable(category="Publish", name="NCover Report", description="Publish NCover reports")
@ScriptApi("This step publishes the original NCover XML files.")
public class NCoverPublisher extends BuildReportPublisher {
	
	private static final long serialVersionUID = 1L;

	/**
	 * The statistics fields are not saved with the step configuration; they hold real values only
	 * after saveStatsReport has run on this instance, and 0 before.
	 */
	@XStreamOmitField
	private int namespaces;
	
	@XStreamOmitField
	private int classes;

	@XStreamOmitField
	private int methods;

	@XStreamOmitField
	private double symbolCoverage;

	@XStreamOmitField
	private double branchCoverage;

	@XStreamOmitField
	private double methodCoverage;
	
	@Override
	protected ReportCategory getCategory() {
		return ReportHelper.getCategory(NCoverPlugin.class);
	}

	@Override
	protected void saveStatsReport() {
		GeneratorContext context = GeneratorContext.getContext();
		ReportCategory category = getCategory();
		
		File dbDir = context.getWorkingDir();
		
		// With no working directory there is no database to read, so no stats report is saved and
		// the fields keep their earlier values.
		if (!dbDir.exists())
			return;
		
		DataReport statsReport = category.createReport("stats");
		Map<String, Object> stats = category.getDefaultStats(dbDir, "buildstats");
		DataRow row = statsReport.addRow();
		row.fromMap(stats);
		row.setValue("buildId", context.getCurrentBuild().getId());
		// The "ccavg" value is divided by "TOTALS" to give the stored average: ccavg 30 with
		// TOTALS 12 stores 2.5. A missing or zero TOTALS stores 0 instead of dividing by zero.
		long totals = MapUtils.getLongValue(stats, "TOTALS", 0);
		double ccavg = MapUtils.getDoubleValue(stats, "ccavg", 0);
		row.setValue("ccavg", totals == 0? 0: ccavg/totals);
		
		// The coverage figures are read from the row after ccavg has been replaced. The fields are
		// assigned before the database query, so they keep these values even if the query below
		// fails.
		symbolCoverage = NCoverHelper.getSymbolCoverage(row);
		branchCoverage = NCoverHelper.getBranchCoverage(row);
		methodCoverage = NCoverHelper.getMethodCoverage(row);
		
		namespaces = row.getInt("namespaces");
		classes = row.getInt("classes");
		methods = row.getInt("methods");
		
		CategoryDb db = category.getCategoryDb(dbDir);
		try {
			// The database is opened read-only and closed in the finally block. If the query
			// throws, the report is not saved.
			db.open(DbStore.Mode.READ_ONLY, "NCoverPublisher::saveStatsReport");
			// ccmax is the largest ccmax value across all buildstats rows in this database.
			Integer ccmax = db.queryForInt("select MAX(ccmax) from buildstats");
			row.setValue("ccmax", ccmax);
		} finally {
			db.close();
		}
		// The coverage values are set last, so they are the ones saved with the row.
		row.setValue("symbolCoverage", symbolCoverage);
		row.setValue("branchCoverage", branchCoverage);
		row.setValue("methodCoverage", methodCoverage);
		category.saveReport(dbDir, statsReport);
	}

	@Override
	protected String getStatsReportName() {
		return "stats";
	}

	@Override
	protected Map<String, ?> getExtraOverviewData(String reportsetName) {
		// Adds one link for the overview, to the "by_namespace" report of the given reportset,
		// under the tab id derived from the category name.
		return ImmutableMap.<String, Object>builder()
				.put("byNamespaceUrl", ReportUtils.getReportsetUrl(getBuild(), Tab.title2id(getCategory().getName()), "by_namespace", reportsetName))
				.build();
	}

	@Override
	public boolean isStepFailed() {
		ScriptEngine scriptEngine = Quickbuild.getInstance(ScriptEngine.class);
		Map<String, Object> context = Context.buildEvalContext(this, null);
		// The context is built from this step, so the expression can use its script getters such
		// as getMethodCoverage. A non-Boolean result fails the cast, and a null result fails on
		// unboxing.
		return (Boolean) scriptEngine.evaluate(getStepFailureCondition(), context);
	}
	
	@Override
	@Editable(order=1000, description = "The step failure condition is to determin whether this step will be failed " +
			"or not. If the evaluated result is <strong>true</strong>, QuickBuild will fail this step and also set the " +
			"whole build status to fail, otherwise, the step will be successful.")
	@Expressions({"I don't care", "false"})
	@NotEmpty
	@Multiline
	@ScriptApi("Get step failure condition. A <strong>Boolean</strong> type expression string.")
	@Scriptable
	public String getStepFailureCondition() {
		// This override only adds the editing and scripting annotations. Choosing the "false"
		// expression means the step never fails on this condition.
		return super.getStepFailureCondition();
	}

	@ScriptApi("Total namespaces in NCover report.")
	public int getNamespaces() {
		return namespaces;
	}

	public void setNamespaces(int namespaces) {
		this.namespaces = namespaces;
	}

	@ScriptApi("Total classes in NCover report.")
	public int getClasses() {
		return classes;
	}

	public void setClasses(int classes) {
		this.classes = classes;
	}

	@ScriptApi("Total methods in NCover report.")
	public int getMethods() {
		return methods;
	}

	public void setMethods(int methods) {
		this.methods = methods;
	}

	@ScriptApi("The symbol coverage in NCover report.")
	public double getSymbolCoverage() {
		return symbolCoverage;
	}

	public void setSymbolCoverage(double symbolCoverage) {
		this.symbolCoverage = symbolCoverage;
	}

	@ScriptApi("The branch coverage in NCover report.")
	public double getBranchCoverage() {
		return branchCoverage;
	}

	public void setBranchCoverage(double branchCoverage) {
		this.branchCoverage = branchCoverage;
	}

	@ScriptApi("The method coverage in NCover report.")
	public double getMethodCoverage() {
		return methodCoverage;
	}

	public void setMethodCoverage(double methodCoverage) {
		this.methodCoverage = methodCoverage;
	}

	/**
	 * Removes the six statistics elements from a stored document. These match the fields that
	 * XStream omits, so they are not carried into this object.
	 */
	private void migrate3(VersionedDocument dom, Stack<Integer> versions) {
		removeElement(dom, "namespaces");
		removeElement(dom, "classes");
		removeElement(dom, "methods");
		removeElement(dom, "symbolCoverage");
		removeElement(dom, "branchCoverage");
		removeElement(dom, "methodCoverage");
	}

	@Override
	protected Class<? extends NodeJob> getChecksumJob() {
		return NCoverChecksum.class;
	}

	/**
	 * This checksum job is bound to the NCover report category.
	 */
	public static class NCoverChecksum extends ChecksumJob {

		@Override
		protected ReportCategory getCategory() {
			return ReportHelper.getCategory(NCoverPlugin.class);
		}
		
	}
}
