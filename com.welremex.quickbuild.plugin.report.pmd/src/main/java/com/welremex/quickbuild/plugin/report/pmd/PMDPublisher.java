/*
 * Publishes PMD XML results as a build step and derives its pass or fail state from them. After
 * publishing, saveStatsReport builds a one-row "stats" report from the working directory's default
 * stats. It copies the violation counts from that row into fields that scripts can read.
 * isStepFailed evaluates the user's failure condition in a context built around this step, so a
 * condition can depend on those counts. Until saveStatsReport runs or a setter is called, every
 * count is zero. The migrate methods rewrite stored step documents.
 */
package com.welremex.quickbuild.plugin.report.pmd;

import com.google.common.collect.ImmutableMap;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Advanced;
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
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.File;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.collections.MapUtils;
import org.hibernate.validator.constraints.NotEmpty;

@Editable(
		category = "Publish", 
		name = "PMD Report", 
		description = "<strong>Notice</strong><br/>" +
				"Make sure this step is running on the same node as the node where you run pmd " +
				"(normally, this will be the node your builder running)")
@ScriptApi("This step publishes the original PMD XML files.")
public class PMDPublisher extends BuildReportPublisher {

	private static final long serialVersionUID = 1L;

	/**
	 * Checksum node job tied to the PMD category; getChecksumJob returns it for this step.
	 */
	public static class PMDChecksum extends ChecksumJob {

		@Override
		protected ReportCategory getCategory() {
			return ReportHelper.getCategory(PMDPlugin.class);
		}
		
	}
	
	/**
	 * The counts are excluded from XStream serialization, so they live only for this run and are
	 * never saved with the step configuration.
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

	public PMDPublisher() {
		// With the default condition "false" the step never fails unless a user supplies another
		// expression.
		setStepFailureCondition("false");
		setStepFailureMessage("");
	}

	@Override
	protected ReportCategory getCategory() {
		return ReportHelper.getCategory(PMDPlugin.class);
	}
	
	@Override
	protected void saveStatsReport() {
		GeneratorContext context = GeneratorContext.getContext();
		ReportCategory category = getCategory();
		File dbDir = context.getWorkingDir();
		// Without a working directory, nothing is saved and the counts keep their current values.
		if (!dbDir.exists()) 
			return; 
		
		DataReport statsReport = category.createReport("stats");
		// "packages" is passed to getDefaultStats; the resulting map supplies every column copied
		// into the row by fromMap.
		Map<String, Object> stats = category.getDefaultStats(dbDir, "packages");
		DataRow row = statsReport.addRow();
		row.fromMap(stats);
		row.setValue("buildId", context.getCurrentBuild().getId());
		// Overrides the copied value. MapUtils.getLong returns 0 when "TOTALS" is absent or not
		// numeric, so a map without it records 0 packages.
		row.setValue("packages", MapUtils.getLong(stats, "TOTALS", 0L));
		
		// Counts are read back from the row after fromMap, so they reflect exactly what gets saved
		// below.
		violations = row.getInt("violations");
		highs = row.getInt("highs");
		mediums = row.getInt("mediums");
		normals = row.getInt("normals");
		lows = row.getInt("lows");
		
		category.saveReport(dbDir, statsReport);			
	}

	@Override
	protected Map<String, ?> getExtraOverviewData(String reportsetName) {
		return ImmutableMap.<String, Object>builder()
				.put("byViolationsUrl", ReportUtils.getReportsetUrl(
						getBuild(), 
						Tab.title2id(getCategory().getName()), 
						"by_violation", 
						reportsetName))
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
		// The condition must evaluate to a Boolean, because the result is cast and unboxed
		// directly.
		return (Boolean) em.evaluate(getStepFailureCondition(), context);
	}

	@Override
	@Editable(
			order = 1000, 
			description = "The step failure condition is to determin whether this step will be failed " +
					"or not. If the evaluated result is <strong>true</strong>, QuickBuild will fail this step and " +
					"also set the whole build status to fail, otherwise, the step will be successful.")
	@Expressions({"I don't care", "false"})
	@NotEmpty
	@Multiline
	@ScriptApi("Get step failure condition. A <strong>Boolean</strong> type expression string.")	
	@Scriptable
	public String getStepFailureCondition() {
		// Overridden only to attach the editor and script annotations; the value comes unchanged
		// from the superclass.
		return super.getStepFailureCondition();
	}

	@Override
	@Editable(
			order = 1100, 
			description = "The step failure message is to display a failure message in build dashboard " +
					"and build log when step failure condition is matched.")
	@Multiline
	@ScriptApi("Get step failure message. If the failure message is not set, the default message will be used.")
	@Scriptable
	@Advanced
	public String getStepFailureMessage() {
		return super.getStepFailureMessage();
	}

	@ScriptApi("Total violations in PMD report.")
	public int getViolations() {
		return violations;
	}

	public void setViolations(int violations) {
		this.violations = violations;
	}

	@ScriptApi("Total high priority violations in PMD report.")
	public int getHighs() {
		return highs;
	}

	public void setHighs(int highs) {
		this.highs = highs;
	}

	@ScriptApi("Total medium priority violations in PMD report.")
	public int getMediums() {
		return mediums;
	}

	public void setMediums(int mediums) {
		this.mediums = mediums;
	}
	
	@ScriptApi("Total normal priority violations in PMD report.")
	public int getNormals() {
		return normals;
	}

	public void setNormals(int normals) {
		this.normals = normals;
	}
	
	@ScriptApi("Total low priority violations in PMD report.")
	public int getLows() {
		return lows;
	}

	public void setLows(int lows) {
		this.lows = lows;
	}

	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		// Gives a stored document the same defaults the constructor sets: condition "false" and an
		// empty message.
		dom.setValue("stepFailureCondition", "false");
		dom.setValue("stepFailureMessage", "");
	}

	private void migrate2(VersionedDocument dom, Stack<Integer> versions) {
		// Only an empty stack is seeded, with four zero entries; a stack that already holds
		// versions is left as is.
		if (versions.empty()) {
			versions.push(0);
			versions.push(0);
			versions.push(0);
			versions.push(0);
		}
	}

	private void migrate3(VersionedDocument dom, Stack<Integer> versions) {
		// Removes any stored elements for the five count fields, which are no longer serialized.
		removeElement(dom, "violations");
		removeElement(dom, "highs");
		removeElement(dom, "mediums");
		removeElement(dom, "normals");
		removeElement(dom, "lows");
	}

	@Override
	protected Class<? extends NodeJob> getChecksumJob() {
		return PMDChecksum.class;
	}

}
