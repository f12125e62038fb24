/*
 * Publishes CPD duplication reports as a build step by plugging the CPD plugin's report category
 * into the report engine's publisher base. saveStatsReport opens the category database in the
 * generator's working directory, counts duplication rows, writes one stats row for the current
 * build and keeps the count in totals for scripts. isStepFailed decides failure by evaluating the
 * configured condition with the script engine, using a context built from this step. A nested
 * checksum job is bound to the same category.
 */
package com.welremex.quickbuild.plugin.report.cpd;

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
import com.welremex.quickbuild.plugin.report.engine.util.ReportUtils;
import com.welremex.quickbuild.web.component.tabbedpanel.Tab;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.File;
import java.util.Map;
import java.util.Stack;

@Editable(category="Publish", name="CPD Report", 
		description="Publish CPD reports")
@ScriptApi("This step publishes the original CPD XML files.")
public class CPDPublisher extends BuildReportPublisher {

	private static final long serialVersionUID = 1L;
	
	@Override
	protected ReportCategory getCategory() {
		return ReportHelper.getCategory(CPDPlugin.class);
	}

	@Override
	public boolean isStepFailed() {
		ScriptEngine scriptEngine = Quickbuild.getInstance(ScriptEngine.class);
		Map<String, Object> context = Context.buildEvalContext(this, null);
		// The cast unboxes the script result, so a condition that yields a non-Boolean throws
		// ClassCastException and one that yields null throws NullPointerException.
		return (Boolean) scriptEngine.evaluate(getStepFailureCondition(), context);
	}

	@Override
	protected String getStatsReportName() {
		return "stats";
	}

	@Override
	protected Map<String, ?> getExtraOverviewData(String reportsetName) {
		// The URL points at the "all_duplications" report of the given reportset, under the tab id
		// derived from the category name.
		return ImmutableMap.<String, Object>builder()
				.put("duplicationsUrl", 
						ReportUtils.getReportsetUrl(getBuild(), Tab.title2id(getCategory().getName()), "all_duplications", reportsetName))
				.build();
	}

	protected void saveStatsReport() {
		GeneratorContext context = GeneratorContext.getContext();

		ReportCategory category = getCategory();
		File dbDir = context.getWorkingDir();
		DataReport statsReport = category.createReport("stats");
		
		// With no working directory, nothing is saved and totals keeps its previous value.
		if (!dbDir.exists())
			return;
		
		CategoryDb db = category.getCategoryDb(dbDir);
		try {
			// The label, "CPDPublisher::saveStatsReport", names the opener of this database
			// session.
			db.open(DbStore.Mode.READ_WRITE, CPDPublisher.class.getSimpleName() + "::" + "saveStatsReport");
			
			// For example, 12 rows give a stats row with duplications 12 and totals 12; intValue
			// would truncate counts beyond int range.
			Long duplicationsLong = db.queryForLong("SELECT COUNT(*) FROM duplications");
			DataRow statsRow = statsReport.addRow();
			statsRow.setValue("buildId", context.getCurrentBuild().getId());
			statsRow.setValue("duplications", duplicationsLong);
			totals = duplicationsLong.intValue();
		} finally {
			// Closing in finally releases the database even if the query fails, in which case
			// saveReport below is never reached.
			db.close();
		}
		
		category.saveReport(dbDir, statsReport);
	}
	
	/**
	 * Omitted from XStream serialization, so totals is never stored with the step settings.
	 */
	@XStreamOmitField
	private int totals;
	
	@ScriptApi("Total duplications in CPD report.")
	public int getTotals() {
		return totals;
	}

	public void setTotals(int totals) {
		this.totals = totals;
	}
	
	public static class CPDChecksum extends ChecksumJob {
		@Override
		protected ReportCategory getCategory() {
			return ReportHelper.getCategory(CPDPlugin.class);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected Class<? extends NodeJob> getChecksumJob() {
		// Casting through the raw Class sidesteps the compiler's generic check on the returned
		// class literal.
		return (Class<? extends NodeJob>) (Class) CPDChecksum.class;
	}

	// Invoked reflectively by the settings migration framework.
	@SuppressWarnings("unused")
	private void migrate3(VersionedDocument dom, Stack<Integer> versions) {
		// Strips a stored totals element from settings documents, matching the field that is no
		// longer serialized.
		removeElement(dom, "totals");
	}
}
