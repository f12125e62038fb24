/*
 * Defines a publish step for JMeter XML result files. After publishing, saveStatsReport writes one
 * stats row for the current build into the category database in the working directory. The step
 * keeps that row's samples and errors counts in two fields and exposes them to scripts through the
 * getters.
 */
package com.welremex.quickbuild.plugin.report.jmeter;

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
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.File;

/**
 * A publish step reading JMeter result files in XML format (.jtl).
 */
@Editable(category="Publish", name="JMeter Report", description="Publish JMeter result files (.jtl in XML format)")
@ScriptApi("This step publishes JMeter XML result files.")
public class JMeterPublisher extends BuildReportPublisher {

	private static final long serialVersionUID = 1L;

	/**
	 * XStream leaves this out of the serialized step, so the value lives only on this instance. It
	 * is set by saveStatsReport or the setter.
	 */
	@XStreamOmitField
	private int samples;

	@XStreamOmitField
	private int errors;

	@Override
	protected ReportCategory getCategory() {
		return ReportHelper.getCategory(JMeterPlugin.class);
	}

	@Override
	protected String getStatsReportName() {
		return "stats";
	}

	/**
	 * One stats row per build with the labels' samples summed.
	 */
	@Override
	protected void saveStatsReport() {
		GeneratorContext context = GeneratorContext.getContext();
		File dbDir = context.getWorkingDir();
		ReportCategory category = getCategory();
		// When the working directory is missing, nothing is saved, and samples and errors keep
		// their previous values (0 on a new instance).
		if (!dbDir.exists())
			return;

		CategoryDb db = category.getCategoryDb(dbDir);
		try {
			// Opened read-write because the defaults are read from this database and the stats
			// report is saved back into it. The finally block closes it even if a step throws.
			db.open(DbStore.Mode.READ_WRITE, "JMeterPublisher::saveStatsReport");
			DataReport statsReport = category.createReport("stats");
			DataRow row = statsReport.addRow();
			// The row is first filled from the category's default stats for "samples" with no
			// filters. buildId is set afterwards, so it overrides any buildId that map carried.
			row.fromMap(category.getDefaultStats(db, "samples", new Filter[0]));
			row.setValue("buildId", context.getCurrentBuild().getId());
			// The counts are read back from the filled row before saving, so the script getters
			// match the stored stats.
			samples = row.getInt("samples");
			errors = row.getInt("errors");
			category.saveReport(db, statsReport);
		} finally {
			db.close();
		}
	}

	@ScriptApi("Total samples in JMeter report.")
	public int getSamples() {
		return samples;
	}

	public void setSamples(int samples) {
		this.samples = samples;
	}

	@ScriptApi("Failed samples in JMeter report.")
	public int getErrors() {
		return errors;
	}

	public void setErrors(int errors) {
		this.errors = errors;
	}
}
