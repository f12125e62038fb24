package com.welremex.quickbuild.plugin.report.checkstyle;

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

@Editable(category="Publish", name="CheckStyle Report", description="<strong>Notice</strong><br/>"
		+ "Make sure this step is running on the same node as the node where you run checkstyle "
		+ "(normally, this will be the node your builder running.)")
@ScriptApi("This step publishes the original CheckStyle XML files.")
public class CheckStylePublisher extends BuildReportPublisher {
    private static final long serialVersionUID = 1L;

	/**
	 * The counters are left out of XStream serialization, so they are never stored with the step
	 * and exist only on the instance that computed them.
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

	/**
	 * A condition of "false" means a new step never fails on its own; users replace it with a
	 * script expression.
	 */
	public CheckStylePublisher() {
 		setStepFailureCondition("false");
		setStepFailureMessage("");
	}

	@Override
	protected ReportCategory getCategory() {
		return ReportHelper.getCategory(CheckStylePlugin.class);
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
		// Without a working directory nothing is saved, and the counters keep whatever values they
		// already had.
		if (!dbDir.exists()) {
			return;
		}

		// The default statistics are aggregated from the "files" table. The row gets its build id
		// first, and the query below then overrides its "files" value.
		Map<String, Object> defaultStats = category.getDefaultStats(dbDir, "files");
		
		DataReport statsReport = category.createReport(getStatsReportName());
		DataRow row = statsReport.addRow();
		row.setValue("buildId", context.getCurrentBuild().getId());
		row.fromMap(defaultStats);		
		
		CategoryDb db = category.getCategoryDb(dbDir);
		
		try {
			db.open(DbStore.Mode.READ_WRITE, "CheckStylePublisher::saveStatsReport");
			
			// Only files that still have unfixed violations are counted. A file with 4 violations
			// and 4 fixed is left out.
			Long count = db.queryForLong("SELECT COUNT(*) from files where violations != fixed");
			row.setValue("files", count);
			// The files count their fixed violations too; those are left out of the build's violations.
			row.setValue("violations", row.getInt("violations") - row.getInt("fixed"));
			
			violations = row.getInt("violations");
			highs = row.getInt("highs");
			mediums = row.getInt("mediums");
			normals = row.getInt("normals");
			lows = row.getInt("lows");
			
			// The database is closed in the finally block even if the query or the save throws. In
			// that case the report is not saved and any counters already assigned keep their new
			// values.
			category.saveReport(db, statsReport);
		} finally {
			db.close();
		}
	}
	
	@Override
	protected Map<String, ?> getExtraOverviewData(String reportsetName) {
		// Links the overview to the "violated_files" and "by_violations" pages of the given
		// reportset, under the tab id made from the category name.
		return ImmutableMap.<String, Object>builder()
				.put("byFileUrl", ReportUtils.getReportsetUrl(getBuild(), 
						Tab.title2id(getCategory().getName()), "violated_files", reportsetName))
				.put("violationsUrl", ReportUtils.getReportsetUrl(getBuild(), 
						Tab.title2id(getCategory().getName()), "by_violations", reportsetName))
				.build();
	}

	@Override
	public boolean isStepFailed() {
		ScriptEngine scriptEngine = Quickbuild.getInstance(ScriptEngine.class);
		Map<String, Object> context = Context.buildEvalContext(this, null);
		// The condition must evaluate to a Boolean: a null result fails on unboxing, and any other
		// type fails on the cast.
		return (boolean) scriptEngine.evaluate(getStepFailureCondition(), context);	
	}

	@ScriptApi("Total violations in CheckStyle report.")
	public int getViolations() {
		return violations;
	}

	public void setViolations(int violations) {
		this.violations = violations;
	}

	@ScriptApi("Total high priority violations in CheckStyle report.")
	public int getHighs() {
		return highs;
	}

	public void setHighs(int highs) {
		this.highs = highs;
	}

	@ScriptApi("Total medium priority violations in CheckStyle report.")
	public int getMediums() {
		return mediums;
	}

	public void setMediums(int mediums) {
		this.mediums = mediums;
	}

	@ScriptApi("Total normal priority violations in CheckStyle report.")
	public int getNormals() {
		return normals;
	}

	public void setNormals(int normals) {
		this.normals = normals;
	}

	@ScriptApi("Total low priority violations in CheckStyle report.")
	public int getLows() {
		return lows;
	}

	public void setLows(int lows) {
		this.lows = lows;
	}

	public static class CheckstyleChecksum extends ChecksumJob {
		@Override
		protected ReportCategory getCategory() {
			return ReportHelper.getCategory(CheckStylePlugin.class);
		}
	}

	@Override
	protected Class<? extends NodeJob> getChecksumJob() {
		return CheckstyleChecksum.class;
	}
	
	/**
	 * Gives older documents the same failure defaults that the constructor sets.
	 */
	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		dom.setValue("stepFailureCondition", "false");
		dom.setValue("stepFailureMessage", "");		
	}
	
	/**
	 * Fills the version stack with four zeros only when it is empty. A stack that already holds
	 * entries is left unchanged.
	 */
	private void migrate2(VersionedDocument dom, Stack<Integer> versions) {
		if (versions.empty()) {
			versions.push(0);
			versions.push(0);
			versions.push(0);
			versions.push(0);
		}
	}

	/**
	 * Strips stored counter elements, which now match the fields excluded from serialization.
	 */
	private void migrate3(VersionedDocument dom, Stack<Integer> versions) {
		removeElement(dom, "violations");
		removeElement(dom, "highs");
		removeElement(dom, "mediums");
		removeElement(dom, "normals");
		removeElement(dom, "lows");
	}
}
