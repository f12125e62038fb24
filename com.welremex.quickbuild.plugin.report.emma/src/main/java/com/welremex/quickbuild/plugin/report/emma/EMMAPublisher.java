/*
 * Publishes EMMA coverage reports as a build step and exposes the build's coverage ratios to
 * scripts. saveStatsReport opens the category database in the working directory, fills one "stats"
 * row from the default per-package stats, and derives class, method, block and line coverage. It
 * stores each ratio both in the row and in a field. isStepFailed then evaluates the user's failure
 * condition against a context built from this step, so that condition can read those fields
 * through the script getters. The migrate methods upgrade stored step documents, and EMMAChecksum
 * supplies a checksum job bound to the same report category.
 */
package com.welremex.quickbuild.plugin.report.emma;

import com.google.common.collect.ImmutableMap;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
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

@Editable(category="Publish", name="EMMA Report", description="Publish EMMA reports")
@ScriptApi("This step publishes the original EMMA XML files.")
public class EMMAPublisher extends BuildReportPublisher {

	private static final long serialVersionUID = 1L;

	/**
	 * The coverage fields are excluded from XStream serialization, so they hold only values
	 * computed during the current run, not saved configuration.
	 */
	@XStreamOmitField
	private double classCoverage;
	
	@XStreamOmitField
	private double methodCoverage;
	
	@XStreamOmitField
	private double blockCoverage;
	
	@XStreamOmitField
	private double lineCoverage;
	
	/**
	 * A condition of "false" means the step does not fail unless a user configures a different
	 * condition.
	 */
	public EMMAPublisher() {
		setStepFailureCondition("false");
		setStepFailureMessage("");
	}
	
	@Override
	protected ReportCategory getCategory() {
		return ReportHelper.getCategory(EMMAPlugin.class);
	}

	@Override
	protected String getStatsReportName() {
		return "stats";
	}
	
	@Override
	protected void saveStatsReport() {
		GeneratorContext context = GeneratorContext.getContext();
		ReportCategory category = getCategory();
		File dbDir = context.getWorkingDir();
		DataReport statsReport = category.createReport("stats");
			
		// With no working directory, nothing is written and the coverage fields keep whatever
		// values they already had, 0.0 on a fresh instance.
		if (!dbDir.exists())
			return;
		
		CategoryDb db = category.getCategoryDb(dbDir);
		// The "TOTALS" entry of this map is read below as the package count, defaulting to 0 when
		// absent.
		Map<String, Object> map = category.getDefaultStats(dbDir, "packages");
			
		try {
			// The finally block closes the database even when building or saving the report
			// throws.
			db.open(DbStore.Mode.READ_WRITE, "EMMAPublisher::saveStatsReport");
			 
			DataRow row = statsReport.addRow();
			row.fromMap(map);
			row.setValue("buildId", context.getCurrentBuild().getId());
			row.setValue("packagesTotal", MapUtils.getLong(map, "TOTALS", 0L).intValue());
			// Each ratio is detected divided by total; for example, 45 detected classes out of 60
			// gives 0.75.
			classCoverage = MathUtils.divide(row.getInt("classDetected"), row.getInt("classTotal"));
			row.setValue("classCoverage", classCoverage);
			methodCoverage = MathUtils.divide(row.getInt("methodDetected"), row.getInt("methodTotal"));
			row.setValue("methodCoverage", methodCoverage);
			blockCoverage = MathUtils.divide(row.getInt("blockDetected"), row.getInt("blockTotal"));
			row.setValue("blockCoverage", blockCoverage);
			lineCoverage = MathUtils.divide(row.getInt("lineDetected"), row.getInt("lineTotal"));
			row.setValue("lineCoverage", lineCoverage);
			
			category.saveReport(db, statsReport);
		} finally {
			db.close();
		}
	}
	
	@Override
	protected Map<String, ?> getExtraOverviewData(String reportsetName) {
		// Links the overview to the "by_package" report of the given reportset, under the tab id
		// derived from the category name.
		return ImmutableMap.<String, Object>builder()
				.put("byPackageUrl", ReportUtils.getReportsetUrl(getBuild(), 
						Tab.title2id(getCategory().getName()), "by_package", reportsetName))
				.build();
	}

	@Override
	public boolean isStepFailed() {
		ScriptEngine scriptEngine = Quickbuild.getInstance(ScriptEngine.class);
		Map<String, Object> context = Context.buildEvalContext(this, null);
		// The condition must evaluate to a Boolean, otherwise the cast or unboxing throws.
		return (Boolean)scriptEngine.evaluate(getStepFailureCondition(), context);
	}

	@ScriptApi("Average classes coverage in EMMA report.")
	public double getClassCoverage() {
		return classCoverage;
	}

	public void setClassCoverage(double classCoverage) {
		this.classCoverage = classCoverage;
	}

	@ScriptApi("Average methods coverage in EMMA report.")
	public double getMethodCoverage() {
		return methodCoverage;
	}

	public void setMethodCoverage(double methodCoverage) {
		this.methodCoverage = methodCoverage;
	}

	@ScriptApi("Average blocks coverage in EMMA report.")
	public double getBlockCoverage() {
		return blockCoverage;
	}

	public void setBlockCoverage(double blockCoverage) {
		this.blockCoverage = blockCoverage;
	}

	@ScriptApi("Average lines coverage in EMMA report.")
	public double getLineCoverage() {
		return lineCoverage;
	}

	public void setLineCoverage(double lineCoverage) {
		this.lineCoverage = lineCoverage;
	}
	
	/**
	 * Gives older stored steps the same failure defaults the constructor sets.
	 */
	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		dom.setValue("stepFailureCondition", "false");
		dom.setValue("stepFailureMessage", "");
	}
	
	private void migrate2(VersionedDocument dom, Stack<Integer> versions) {
		// Fill in placeholder versions when none were recorded
		if (versions.empty()) {
			versions.push(0);
			versions.push(0);
			versions.push(0);
			versions.push(0);
		}
	}
	
	private void migrate3(VersionedDocument dom, Stack<Integer> versions) {
		// Drops coverage elements persisted by earlier versions, now that these fields are omitted
		// from serialization.
		removeElement(dom, "classCoverage");
		removeElement(dom, "methodCoverage");
		removeElement(dom, "blockCoverage");
		removeElement(dom, "lineCoverage");
	}

	@Override
	protected Class<? extends NodeJob> getChecksumJob() {
		return EMMAChecksum.class;
	}
	
	/**
	 * Resolves the same EMMA category as the publisher, so checksums cover the same report data.
	 */
	public static class EMMAChecksum extends ChecksumJob {
		
	    @Override
		protected ReportCategory getCategory() {
			return ReportHelper.getCategory(EMMAPlugin.class);
		}
	}
}
