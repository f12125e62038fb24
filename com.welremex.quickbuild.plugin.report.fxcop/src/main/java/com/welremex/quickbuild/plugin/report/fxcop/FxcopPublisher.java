/*
 * Publishes Fxcop results as a build step. saveStatsReport opens the category database in the
 * generator's working directory, reads the default stats over "targets", saves them as one "stats"
 * row tagged with the build id, and caches six counts in fields. Those fields are excluded from
 * XStream serialization, and migrate3 strips their elements from older stored documents, so the
 * counts exist only in memory. isStepFailed evaluates the configurable failure-condition script
 * with this step in the evaluation context. With the default condition "false", the step passes.
 */
package com.welremex.quickbuild.plugin.report.fxcop;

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

@Editable(category="Publish", name="Fxcop Report", description="Publish Fxcop reports")
@ScriptApi("This step publishes the original Fxcop XML files.")
public class FxcopPublisher extends BuildReportPublisher {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Each count is excluded from XStream output, so it stays zero until saveStatsReport runs on
	 * this instance or a setter is called.
	 */
	@XStreamOmitField
	private int messages;
	
	@XStreamOmitField
	private int criticalErrors;
	
	@XStreamOmitField
	private int errors;
	
	@XStreamOmitField
	private int criticalWarnings;
	
	@XStreamOmitField
	private int warnings;
	
	@XStreamOmitField
	private int informations;
	
	/**
	 * The default condition "false" makes the step pass unless a user configures otherwise, and
	 * the failure message starts empty.
	 */
	public FxcopPublisher() {
		setStepFailureCondition("false");
		setStepFailureMessage("");
	}
	
	@Override
	protected ReportCategory getCategory() {
		// FxcopChecksum looks up the category the same way, so the report and the checksum job use
		// one category.
		return ReportHelper.getCategory(FxcopPlugin.class);
	}

	@Override
	protected Map<String, ?> getExtraOverviewData(String reportsetName) {
		// Adds a single "allIssuesUrl" entry, built from the build, the tab id derived from the
		// category name, the "all_issues" report and the given reportset.
		return ImmutableMap.<String, Object>builder()
				.put("allIssuesUrl", ReportUtils.getReportsetUrl(getBuild(), 
						Tab.title2id(getCategory().getName()), "all_issues", reportsetName))
				.build();
	};
	
	@Override
	@Editable(order=1000, description="The step failure condition is to determin whether "
			+ "this step will be failed or not. If the evaluated result is <strong>true</strong>, "
			+ "QuickBuild will fail this step and also set the whole build status to fail, "
			+ "otherwise, the step will be successful.")
	@Expressions({"I don't care", "false"})
	@NotEmpty
	@Multiline
	@ScriptApi("Get step failure condition. A <strong>Boolean</strong> type expression string.")
	@Scriptable
	public String getStepFailureCondition() {
		return super.getStepFailureCondition();
	}

	@Override
	protected String getStatsReportName() {
		return "stats";
	}
	
	@Override
	protected void saveStatsReport() {
		GeneratorContext context = GeneratorContext.getContext();
		ReportCategory category = getCategory();
		
		// The report is created before the directory check, but if the directory is missing the
		// method returns without saving, and the counts keep their previous values.
		DataReport statsReport = category.createReport("stats");

    	File dbDir = context.getWorkingDir();
    	if (!dbDir.exists()) 
    		return;
    	
    	CategoryDb db = category.getCategoryDb(dbDir);
    	// db.close in the finally block releases the read-write handle even when reading the stats
    	// or saving the report throws.
    	try {
    		db.open(DbStore.Mode.READ_WRITE, "FxcopPublisher::saveStatsReport");
    		Map<String, Object> stats = category.getDefaultStats(db, "targets");
    		DataRow row = statsReport.addRow();
    		// The row is keyed by the current build's id and then filled from the stats map.
    		row.setValue("buildId", Context.getBuild().getId());
    		row.fromMap(stats);

    		// Missing keys default to 0. intValue narrows values beyond int range: a stored count
    		// of 4294967297 becomes 1.
    		messages = MapUtils.getLong(stats, "Messages", 0L).intValue(); 
    		criticalErrors = MapUtils.getLong(stats, "CriticalErrors", 0L).intValue(); 
    		criticalWarnings = MapUtils.getLong(stats, "CriticalWarnings", 0L).intValue(); 
    		errors = MapUtils.getLong(stats, "Errors", 0L).intValue(); 
    		informations = MapUtils.getLong(stats, "Informations", 0L).intValue(); 
    		warnings = MapUtils.getLong(stats, "Warnings", 0L).intValue(); 
    		
    		// The counts are cached before the save, so they are already set even if saving
    		// throws.
    		category.saveReport(db, statsReport);
    	} finally {
    		db.close();
    	}
	}
	
	@Override
	public boolean isStepFailed() {
		ScriptEngine em = Quickbuild.getInstance(ScriptEngine.class);
		Map<String, Object> context = Context.buildEvalContext(this, null);
		// The expression must yield a Boolean. A null result throws NullPointerException on
		// unboxing, and any other type throws ClassCastException.
		return (Boolean) em.evaluate(getStepFailureCondition(), context);
	}

	@ScriptApi("Total messages in Fxcop report.")
	public int getMessages() {
		return messages;
	}

	/**
	 * Setters overwrite the cached counts directly; values set here are not serialized.
	 */
	public void setMessages(int messages) {
		this.messages = messages;
	}

	@ScriptApi("Total critical errors in Fxcop report.")
	public int getCriticalErrors() {
		return criticalErrors;
	}

	public void setCriticalErrors(int criticalErrors) {
		this.criticalErrors = criticalErrors;
	}

	@ScriptApi("Total errors in Fxcop report.")
	public int getErrors() {
		return errors;
	}

	public void setErrors(int errors) {
		this.errors = errors;
	}

	@ScriptApi("Total critical warnings in Fxcop report.")
	public int getCriticalWarnings() {
		return criticalWarnings;
	}

	public void setCriticalWarnings(int criticalWarnings) {
		this.criticalWarnings = criticalWarnings;
	}

	@ScriptApi("Total warnings in Fxcop report.")
	public int getWarnings() {
		return warnings;
	}

	public void setWarnings(int warnings) {
		this.warnings = warnings;
	}

	@ScriptApi("Total informations in Fxcop report.")
	public int getInformations() {
		return informations;
	}

	public void setInformations(int informations) {
		this.informations = informations;
	}

	/**
	 * Removes the six count elements from a stored document, matching the fields now excluded from
	 * serialization; the versions stack is not read here.
	 */
	private void migrate3(VersionedDocument dom, Stack<Integer> versions) {
		removeElement(dom, "messages");
		removeElement(dom, "criticalErrors");
		removeElement(dom, "errors");
		removeElement(dom, "criticalWarnings");
		removeElement(dom, "warnings");
		removeElement(dom, "informations");
	}

	@Override
	protected Class<? extends NodeJob> getChecksumJob() {
		// The checksum node job is the nested class below.
		return FxcopChecksum.class;
	}
	
	/**
	 * Only overrides the category lookup, using the same Fxcop plugin category as the publisher.
	 */
	public static class FxcopChecksum extends ChecksumJob {

		@Override
		protected ReportCategory getCategory() {
			return ReportHelper.getCategory(FxcopPlugin.class);
		}
		
	}
}
