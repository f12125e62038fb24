/*
 * Generator that builds one destination report, named by the report attribute, and saves it.
 * beforeExecute places a fresh report from the category in the context, the processors fill it,
 * and afterExecute saves it into the working dir. afterExecute then clears the context's resource,
 * resources and destination report so later generators start empty. Missing input is logged as a
 * warning instead of raised.
 */
package com.welremex.quickbuild.plugin.report.engine.generator;

import com.google.common.base.Strings;
import com.welremex.quickbuild.plugin.report.engine.annotation.Alias;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datastore.MergeFunction;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

public class DefaultGenerator extends AbstractGenerator {

	private static final long serialVersionUID = 1L;

	@Alias(name = "report")
	private String destReportName;

	public DefaultGenerator(ReportCategory category) {
		super(category);
	}

	public void generate() {
		try {
			// When NoResourceFoundException is caught here, afterExecute has not run, so nothing
			// is saved and clearContext is skipped.
			super.execute();
		} catch (NoResourceFoundException e) {
			getLogger().warn("No input resource found for generating report '" + destReportName + "'");
		}
	}

	@Override
	public void beforeExecute() {
		Logger logger = getLogger();
		if (logger.isInfoEnabled())
			logger.info("Start generating report '" + destReportName + "'.");
		
		getContext().setDestReport(createDestReport());
	}
	
	@Override
	public void afterExecute() {
		saveDestReport();
		clearContext();
		
		if (getLogger().isInfoEnabled())
			getLogger().info("Finished generating report '" + destReportName + "' successfully.");		
	}

	protected void clearContext() {
		GeneratorContext context = getContext();
		context.setResource(null);
		context.setResources(null);
		context.setDestReport(null);
	}

	protected boolean isReportValid(DataReport destReport) {
		return destReport != null && !destReport.isEmpty();
	}

	protected MergeFunction<DataRow> getMergeFunction() {
		// Overriding this changes the merge function passed to saveReport; this base passes null.
		return null;
	}

	protected void saveDestReport() {
		File dbDir = getContext().getWorkingDir();
		getCategory().saveReport(dbDir, getContext().getDestReport(), getMergeFunction());
	}

	protected boolean isBuildStage() {
		return getStage() == GeneratorStage.BUILD;
	}

	protected DataReport createDestReport() {
		// Without a report name the destination report is null, and saveDestReport later passes
		// that null to the category.
		if (!Strings.isNullOrEmpty(destReportName)) {
			return getCategory().createReport(destReportName);
		}
		return null;
	}

	@Override
	public String getType() {
		return "DEFAULT";
	}

	public String getDestReportName() {
		return destReportName;
	}

	public void setDestReportName(String destReportName) {
		this.destReportName = destReportName;
	}
	
	@Override
	public String toString() {
		if (StringUtils.isEmpty(getId()))
			return destReportName;
		else
			return getId();
	}
}
