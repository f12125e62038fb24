/*
 * Publishes FindBugs results as a build step and derives per-build statistics. saveStatsReport
 * reads the category database for the current build and keeps one stats row per build. It also
 * copies that row's totals and a computed density into fields. Those fields are exposed through
 * the script API, so the step failure condition evaluated in isStepFailed can test them, for
 * example current.density > 5.0. The fields are left out of XStream serialization, and the migrate
 * methods adjust stored versioned documents to match.
 */
package com.welremex.quickbuild.plugin.report.findbugs;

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

import org.hibernate.validator.constraints.NotEmpty;

@Editable(category = "Publish", name = "Findbugs Report",
description="<strong>Notice</strong><br/>"
		+ " Make sure this step is running on the same node as "
		+ "the node where you run findbugs "
		+ "(normally, this will be the node your builder running.)")
@ScriptApi("This step publishes the original FindBugs XML files.")
public class FindbugsPublisher extends BuildReportPublisher {

	private static final long serialVersionUID = 1L;

	/**
	 * Set only by saveStatsReport or the setters and read by the failure condition; omitted from
	 * XStream so these run-specific numbers are not written into the stored form of the step.
	 */
	@XStreamOmitField
	private int violations;
	
	@XStreamOmitField
	private int highs;
	
	@XStreamOmitField
	private int mediums;
		
	@XStreamOmitField
	private int normals;
	
	@XStreamOmitField
	private int lows;
	
	@XStreamOmitField
	private int codeSize;

	@XStreamOmitField
	private float density;
	
	public FindbugsPublisher() {
		// With these defaults a new step passes unless the user enters a condition; migrate1
		// writes the same two values into stored documents.
		setStepFailureCondition("false");
		setStepFailureMessage("");
	}

	@Override
	protected ReportCategory getCategory() {
		return ReportHelper.getCategory(FindbugsPlugin.class);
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
		// The report is created before the directory check; if the working directory is missing,
		// nothing is saved and the stat fields keep their previous values, zero on a fresh
		// instance.
		DataReport statsReport = category.createReport("stats");
		if (!dbDir.exists())
			return;
		
		CategoryDb db = category.getCategoryDb(dbDir);
		try {
			db.open(DbStore.Mode.READ_WRITE, "FindbugsPublisher::saveStatsReport");
			// Aggregates the default stats over the packagestats data with no filters; the row
			// takes those keys and then gains the buildId.
			Map<String, Object> stats = category.getDefaultStats(db,
					"packagestats", new Filter[] {});

			DataRow row = statsReport.addRow();
			row.fromMap(stats);
			row.setValue("buildId", context.getCurrentBuild().getId());
			violations = row.getInt("violations");
			highs = row.getInt("highs");
			mediums = row.getInt("mediums");
			normals = row.getInt("normals");
			lows = row.getInt("lows");
			codeSize = row.getInt("codeSize");
			// Density is violations per 1000 of codeSize: 12 violations over a codeSize of 4000
			// gives 12/4000*1000 = 3.0, and a zero codeSize yields 0 instead of a division by
			// zero.
			density = (codeSize == 0)? 0 : (new Float(violations).floatValue()/codeSize*1000);
			row.setValue("density", density);
			
			// Deleting this build's rows first means a rerun replaces the stats row rather than
			// adding a second one for the same build.
			db.update("DELETE FROM stats WHERE buildId="
					+ context.getCurrentBuild().getId());
			category.saveReport(db, statsReport);
		} finally {
			// Closing in finally releases the database even when reading stats or saving the
			// report throws.
			db.close();
		}

	}

	@Override
	public boolean isStepFailed() {
		ScriptEngine engine = Quickbuild.getInstance(ScriptEngine.class);
		Map<String, Object> context = Context.buildEvalContext(this, null);
		// The condition is evaluated against a context built from this step, so the getters below
		// are reachable; the expression must yield a Boolean or the cast fails.
		return (Boolean) engine.evaluate(getStepFailureCondition(), context);
	}

	@Override
	protected Map<String, ?> getExtraOverviewData(String reportsetName) {
		// Adds a link to the by_warning view of the given reportset, with the tab id derived from
		// the category name.
		return ImmutableMap.<String, Object>builder()
				.put("byWarningUrl",
						ReportUtils.getReportsetUrl(getBuild(),
								Tab.title2id(getCategory().getName()),
								"by_warning", reportsetName))
				.build();
	}

	@Editable(order=1000, description="The step failure condition is to determin whether "
			+ "this step will be failed or not. If the evaluated result is <strong>true</strong>, "
			+ "QuickBuild will fail this step and also set the whole build "
			+ "status to fail, otherwise, the step will be successful.")
	@Multiline
	@Expressions({"I don't care", "false", "Current density is too high", "current.density > 5.0"})
	@Override
	@ScriptApi("Get step failure condition. A <strong>Boolean</strong> type expression string.")
	@NotEmpty
	@Scriptable
	public String getStepFailureCondition() {
		return super.getStepFailureCondition();
	}

	@ScriptApi("Total violations in FindBugs report.")
	public int getViolations() {
		return violations;
	}

	public void setViolations(int violations) {
		this.violations = violations;
	}

	@ScriptApi("Total high priority violations in FindBugs report.")
	public int getHighs() {
		return highs;
	}

	public void setHighs(int highs) {
		this.highs = highs;
	}

	@ScriptApi("Total medium priority violations in FindBugs report.")
	public int getMediums() {
		return mediums;
	}

	public void setMediums(int mediums) {
		this.mediums = mediums;
	}

	@ScriptApi("Total normal priority violations in FindBugs report.")
	public int getNormals() {
		return normals;
	}

	public void setNormals(int normals) {
		this.normals = normals;
	}

	@ScriptApi("Total low priority violations in FindBugs report.")
	public int getLows() {
		return lows;
	}

	public void setLows(int lows) {
		this.lows = lows;
	}

	@ScriptApi("Total code size in FindBugs report.")
	public int getCodeSize() {
		return codeSize;
	}

	public void setCodeSize(int codeSize) {
		this.codeSize = codeSize;
	}

	@ScriptApi("Average density (codeSize / violations * 1000) in FindBugs report.")
	public float getDensity() {
		return density;
	}

	public void setDensity(float density) {
		this.density = density;
	}
	
	private void migrate1(VersionedDocument document, Stack<Integer> versions) {
		document.setValue("stepFailureCondition", "false");
		document.setValue("stepFailureMessage", "");		
	}
	
	@Override
	protected Class<? extends NodeJob> getChecksumJob() {
		// Checksums are computed by a node job bound to the same FindBugs category as this
		// publisher.
		return FindbugsPublisher.FindbugsChecksum.class;
	}

	public static class FindbugsChecksum extends ChecksumJob {

		@Override
		protected ReportCategory getCategory() {
			return ReportHelper.getCategory(FindbugsPlugin.class);
		}

	}

	private void migrate2(VersionedDocument document, Stack<Integer> versions) {
		// Only an empty version stack is filled, with four zeros; a non-empty one is left as it
		// is.
		if (versions.empty()) {
			versions.push(0);
			versions.push(0);
			versions.push(0);
			versions.push(0);
		}
	}	
	
	private void migrate3(VersionedDocument document, Stack<Integer> versions) {
		// Drops the stat elements so stored documents agree with the fields that are no longer
		// serialized.
		removeElement(document, "violations");
		removeElement(document, "highs");
		removeElement(document, "mediums");
		removeElement(document, "normals");
		removeElement(document, "lows");
		removeElement(document, "codeSize");
		removeElement(document, "density");
	}

}
