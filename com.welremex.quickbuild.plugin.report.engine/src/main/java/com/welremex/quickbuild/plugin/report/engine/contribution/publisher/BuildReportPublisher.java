/*
 * Adds report-category behaviour to the publish step: the category supplies the build-stage
 * generators, the publisher name and the target folder reports/categoryId. Before the generators
 * run, the category version file is written, and for some categories an unprocessed-report holder
 * is put in the GeneratorContext. Afterwards unprocessed rows and stats are saved, the database is
 * optimized, and an overview map is stored on the build. A user-supplied script condition can then
 * fail the step, also when no input files were found. When a subclass names a checksum job, the
 * transferred version and database files are hashed on agent and server and compared.
 */
package com.welremex.quickbuild.plugin.report.engine.contribution.publisher;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Expressions;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.entitymanager.BuildManager;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.grid.NodeJob;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datareport.UnProcessedReport;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.ReportGenerator;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorStage;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportOverviewSetting;
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.hibernate.validator.constraints.NotEmpty;

public abstract class BuildReportPublisher extends AbstractPublisher {

	private static final long serialVersionUID = 1L;

	/**
	 * Script expression evaluated by isStepFailed; the default "false" never fails the step.
	 */
	protected String stepFailureCondition = "false";

	protected String stepFailureMessage;

	protected abstract ReportCategory getCategory();

	protected abstract void saveStatsReport();

	protected abstract String getStatsReportName();

	@Override
	protected String getPublisherName() {
		return getCategory().getName();
	}

	/**
	 * Called both from onNotApplicable and at the end of onAfterPublish; a null or blank message
	 * falls back to the fixed text.
	 */
	protected void checkStepStatus() {
		if (isStepFailed()) {
			String failureMessage = getStepFailureMessage();
			if (StringUtils.isBlank(failureMessage)) {
				failureMessage = "Step failure condition is matched";
			}
			throw new QuickbuildException(failureMessage);
		}
	}

	@Override
	protected void onNotApplicable() {
		// Lets the failure condition fail the step even when no report files were found.
		checkStepStatus();
	}

	/**
	 * Initialize working dir and objects to be made accessible to generators.
	 */
	@Override
	public void onBeforePublish() {
		// Must come first, because the parent creates the report set folder and fills the context
		// that the rest of this method uses.
		super.onBeforePublish();

		ReportCategory category = getCategory();

		// The holder is created only for categories that keep unprocessed reports; onAfterPublish
		// reads it under the same check.
		if (category.hasUnProcessedReport()) {
			UnProcessedReport malFormedReport = new UnProcessedReport();
			GeneratorContext.getContext().setUnProcessedReport(malFormedReport);
		}

		// Written to the top-level working directory, not the report set folder, so after transfer
		// it sits at reports/categoryId/category.version, where ChecksumJob looks for it.
		category.writeVersionFile(getWorkingDir());
		GeneratorContext context = GeneratorContext.getContext();
		context.setReportCategory(category);
	}

	@Override
	public void onAfterPublish() {
		GeneratorContext context = GeneratorContext.getContext();
		ReportCategory category = context.getReportCategory();
		// This is the report set subfolder set in onBeforePublish, so every save below goes into
		// that set's database.
		File dbDir = context.getWorkingDir();
		if (category.hasUnProcessedReport()) {
			UnProcessedReport malFormedReport = context.getUnProcessedReport();
			if (!malFormedReport.isEmpty())
				category.saveReport(dbDir, malFormedReport);
		}

		// Reports are saved before optimizeDb, and overview data is read from the finished
		// database before the condition check can throw.
		saveStatsReport();

		category.optimizeDb(dbDir);

		setOverviewData();

		// Checked last, so a failing condition still leaves saved reports and overview data; run()
		// then transfers the files in its finally block.
		checkStepStatus();
	}

	/*
	 * Get stats report data.
	 */
	protected DataReport getStatsReport() {
		GeneratorContext context = GeneratorContext.getContext();
		ReportCategory category = getCategory();
		String statsReportName = getStatsReportName();

		File dbDir = context.getWorkingDir();
		// With an existing folder the stored stats report is loaded; otherwise a new report of
		// that name is created, and getStats treats a report with no rows as no stats.
		if (dbDir != null && dbDir.exists())
			return category.loadReport(dbDir, statsReportName);
		else
			return category.createReport(statsReportName);
	}

	protected boolean isStepFailed() {
		ScriptEngine em = Quickbuild.getInstance(ScriptEngine.class);
		Map<String, Object> context = Context.buildEvalContext(this, null);
		// The expression must evaluate to a Boolean; a null or non-Boolean result throws here.
		return (Boolean) em.evaluate(getStepFailureCondition(), context);
	}

	protected Map<String, Object> getStats() {
		DataReport statsReport = getStatsReport();
		if (statsReport != null && !statsReport.isEmpty()) {
			// Only the first row is used, turned into a map with toMap.
			DataRow row = statsReport.getRow(0);
			return row.toMap();
		} else {
			return null;
		}
	}

	/**
	 * By default, the generator specified by the 'dataSource' from overview
	 * setting will be used
	 */
	protected DataReport getOverviewReport() {
		ReportCategory category = getCategory();
		ReportOverviewSetting overviewSetting = category.getOverviewSetting();
		// Without an overview setting or a data source there is no overview report.
		if (overviewSetting != null && overviewSetting.getDataSource() != null) {
			File dbDir = GeneratorContext.getContext().getWorkingDir();
			// If the folder is missing, a new report is built from the data source's getFrom()
			// name instead of loading one.
			if (!dbDir.exists())
				return category.createReport(overviewSetting.getDataSource().getFrom());
			else
				return category.loadReport(dbDir, overviewSetting.getDataSource());
		} else {
			return null;
		}
	}

	protected String getBaseUrl() {
		return "/" + Tab.title2id(getCategory().getName());
	}

	@SuppressWarnings("unchecked")
	public void setOverviewData() {
		Context.getLogger().info("Initialize overview data ...");

		Map<String, Object> stats = getStats();
		DataReport report = getOverviewReport();

		// With neither stats nor rows there is nothing to show, so the build's reports map is left
		// untouched.
		if (stats == null && report == null)
			return;

		String categoryId = getCategory().getId();
		Build build = Context.getBuild();

		// build.getReports() holds one map per category id, and inside it one overview map per
		// report set; the LinkedHashMap keeps sets in the order they were published.
		Map<String, Object> categoryData = (Map<String, Object>) build.getReports().get(categoryId);
		if (categoryData == null) {
			categoryData = new LinkedHashMap<String, Object>();
			build.getReports().put(categoryId, categoryData);
		}

		String reportsetName = GeneratorContext.getContext().getReportSet();
		// An empty list and an empty map are used when rows or stats are missing, so templates
		// always find both keys.
		Map<String, Object> overviewData = new HashMap<String, Object>();
		overviewData.put("name", reportsetName);
		overviewData.put("baseUrl", getBaseUrl());
		overviewData.put("utils", ReportUtils.getInstance());
		if (report != null)
			overviewData.put("rows", report.getRows());
		else
			overviewData.put("rows", Lists.newArrayList());
		if (stats != null)
			overviewData.put("stats", stats);
		else
			overviewData.put("stats", Collections.emptyMap());
		// Added last, so extra entries replace any standard key with the same name.
		overviewData.putAll(getExtraOverviewData(reportsetName));

		// A second publish with the same report set name replaces the earlier entry.
		categoryData.put(reportsetName, overviewData);
	}

	/**
	 * Override this method if you want to return extra data for overview page
	 * when rendering overview template.
	 * 
	 */
	protected Map<String, ?> getExtraOverviewData(String reportsetName) {
		return Collections.emptyMap();
	}

	@Override
	protected void transferFiles() {
		// Files are copied first; the checksum step runs only when a subclass returns a job class.
		super.transferFiles();

		Class<? extends NodeJob> checksumJobClass = getChecksumJob();
		if (checksumJobClass == null) {
			return;
		}

		if (Context.getLogger().isDebugEnabled()) {
			Context.getLogger().debug("Verifying file checksums ...");
		}

		File versionFile = new File(getWorkingDir(), "category.version");
		// run() calls this only after needTransfer found an .h2.db file; if several match, only
		// the first listed is hashed.
		Collection<File> list = FileUtils.listFiles(getWorkingDir(), "**/*.h2.db");
		try {
			String vchecksum = Files.hash(versionFile, Hashing.md5()).toString();
			String dbchecksum = Files.hash(Iterables.getFirst(list, null), Hashing.md5()).toString();

			Grid buildGrid = Quickbuild.getInstance(Grid.class);
			GridNode serverNode = buildGrid.getServerNode();
			// Parameter order must match ChecksumJob.execute: build id, version checksum, database
			// checksum, report set name.
			serverNode.executeJob(checksumJobClass, new Serializable[] { 
					Context.getBuild().getId(), vchecksum, dbchecksum, GeneratorContext.getContext().getReportSet() });
		} catch (IOException e) {
			// An IOException while hashing the local files is rethrown as a QuickbuildException,
			// failing the step.
			throw new QuickbuildException("Verify file checksum failed. Maybe there are some problems occurred while transferring files from agent to server.", e);
		}
	}

	protected Class<? extends NodeJob> getChecksumJob() {
		return null;
	}

	public static abstract class ChecksumJob implements NodeJob {

		protected abstract ReportCategory getCategory();

		@Override
		public Serializable execute(Serializable... params) {
			// Exactly four parameters are required, in the order sent by transferFiles.
			Preconditions.checkArgument(params.length == 4);
			
			Long buildId = (Long) params[0];
			String vchecksum = (String) params[1];
			String dbchecksum = (String) params[2];
			String reportset = (String) params[3];
			// Null or empty becomes DEFAULT, matching the folder name onBeforePublish uses.
			if (Strings.isNullOrEmpty(reportset))
				reportset = "DEFAULT";

			Build build = BuildManager.instance.get(buildId);
			ReportCategory category = getCategory();
			// Expected server layout: publishDir/reports/categoryId/category.version and
			// publishDir/reports/categoryId/reportset/categoryId.h2.db.
			File dir = new File(build.getPublishDir(), "reports/" + category.getId());
			File versionFile = new File(dir, "category.version");
			File dbFile = new File(dir, reportset + "/" + category.getId() + ".h2.db");
			// If either file is missing, an IllegalStateException is thrown before any hashing.
			Preconditions.checkState(versionFile.exists());
			Preconditions.checkState(dbFile.exists());

			try {
				String vchecksum2 = Files.hash(versionFile, Hashing.md5()).toString();
				String dbchecksum2 = Files.hash(dbFile, Hashing.md5()).toString();
				if (Context.getLogger().isDebugEnabled()) {
					Context.getLogger().debug(String.format("Job params: [%d, %s, %s], checksums: [%s, %s]",
							buildId, vchecksum, dbchecksum, vchecksum2, dbchecksum2));
				}
				// Both MD5 strings must equal the agent's; any mismatch fails the job, with all
				// four values in the message.
				if (!Objects.equal(vchecksum, vchecksum2) || !Objects.equal(dbchecksum, dbchecksum2)) {
					throw new QuickbuildException(String.format("Verifying file checksums failed! "
							+ "Category: %s, Report set: %s, category.version checksum: [%s, %s], db checksum: %s, %s]",
							category.getId(), reportset, vchecksum, vchecksum2, dbchecksum, dbchecksum2));
				}
				return null;
			} catch (IOException e) {
				throw new QuickbuildException("Verifying file checksums failed.", e);
			}
		}
	}

	@Override
	protected String getBuildReportDir() {
		// The leading slash is needed because transferFiles appends this directly to the publish
		// directory path.
		return "/reports/" + getCategory().getId();
	}

	@Override
	protected ReportGenerator[] getGenerators() {
		// Only build-stage generators run while publishing.
		return getCategory().getGenerators(GeneratorStage.BUILD);
	}

	@Editable(order = 1000, description = "The step failure condition is to determin whether this step "
			+ "will be failed or not. If the evaluated result is <strong>true</strong>, "
			+ "QuickBuild will fail this step and also set the whole build status to fail, otherwise, "
			+ "the step will be successful.")
	@Expressions({ "I don't care", "false" })
	@NotEmpty
	@Multiline
	@ScriptApi("Get step failure condition. A <strong>Boolean</strong> type expression string.")
	@Scriptable
	public String getStepFailureCondition() {
		return stepFailureCondition;
	}

	public void setStepFailureCondition(String stepFailureCondition) {
		this.stepFailureCondition = stepFailureCondition;
	}

	@Editable(order = 1100, description = "The step failure message is to display a failure message in build dashboard "
			+ "and build log when step failure condition is matched.")
	@Multiline
	@ScriptApi("Get step failure message. If the failure message is not set, the default message will be used.")
	@Scriptable
	public String getStepFailureMessage() {
		return stepFailureMessage;
	}

	public void setStepFailureMessage(String stepFailureMessage) {
		this.stepFailureMessage = stepFailureMessage;
	}

	@SuppressWarnings("unused")
	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		// Drops a stored pluginClazz element from the saved document; a missing element is
		// ignored.
		Element element = dom.getRootElement().element("pluginClazz");
		if (element != null)
			element.detach();
	}
}
