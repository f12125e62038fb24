/*
 * Copies the current build's persistence-group reports from the build's report directory into the
 * configuration's statistics store. It first opens the statistics category database and deletes,
 * from each persistence report, the rows whose buildId equals the current build id. This keeps a
 * rerun for the same build from leaving its earlier rows behind. The deletes finish and the
 * database is closed before the reports are loaded from the build directory and saved to the
 * statistics directory one by one.
 */
package com.welremex.quickbuild.plugin.report.engine.generator.persistent;

import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportGroup;
import com.welremex.quickbuild.plugin.report.engine.datareport.ReportMetaData;
import com.welremex.quickbuild.plugin.report.engine.datastore.DbStore;
import com.welremex.quickbuild.plugin.report.engine.datastore.SqlBuilder;
import com.welremex.quickbuild.plugin.report.engine.datastore.filter.Restrictions;
import com.welremex.quickbuild.plugin.report.engine.generator.DefaultGenerator;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorStage;
import com.welremex.quickbuild.plugin.report.engine.metadata.CategoryDb;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

import java.io.File;

/**
 * Persist build report in the category build report store to stats report
 * store. 
 *
 */
public class PersistBuildReportGenerator extends DefaultGenerator {

	private static final long serialVersionUID = 1L;

	@Override
	public String getType() {
		return "PERSIST_BUILD_REPORTS";
	}
	
	public PersistBuildReportGenerator(ReportCategory category) {
		super(category);
		setStage(GeneratorStage.STATISTICS);
	}

	@Override
	public void generate() {
		ReportCategory category = getCategory();
		GeneratorContext context = getContext();
		Build build = context.getCurrentBuild();
		File sourceDir = category.getReportDirOfBuild(build, "DEFAULT");
		File workingDir = category.getReportDirOfStats(build.getConfiguration(), "DEFAULT");
		ReportMetaData[] metas = category.getMetas(ReportGroup.PERSISTENCE);
		CategoryDb db = category.getCategoryDb(workingDir);
		try {
			db.open(DbStore.Mode.READ_WRITE, "PersistBuildReportGenerator::generate");
			// One delete runs per persistence meta. With no metas, nothing is deleted or copied.
			for (ReportMetaData each : metas) {
				SqlBuilder sql = SqlBuilder
						.deleteFrom(each.getReportName())
						.where(Restrictions.eq("buildId", build.getId()));
				db.update(sql);
			}
		} finally {
			db.close();
		}
		
		// Copying starts only after the delete session above has been closed.
		for (ReportMetaData each : metas) {
			DataReport report = category.loadReport(sourceDir, each.getReportName());
			category.saveReport(workingDir, report);
		}
	}
}
