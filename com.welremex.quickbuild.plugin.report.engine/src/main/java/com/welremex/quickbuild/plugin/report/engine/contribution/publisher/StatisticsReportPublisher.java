/*
 * Collects per-configuration statistics for one report category after a build. collectStatistics
 * checks applicability, locks the category's statistics directory, and for each report set of the
 * build fills the shared GeneratorContext before running the beforePublish, doPublish and
 * afterPublish hooks in that order. doPublish runs every statistics-stage generator of the
 * category, and afterPublish records the build in the working directory's last-builds file.
 * cleanupStatistics deletes the whole statistics directory under a write lock. Subclasses supply
 * the category and may override the report-set, source-directory and hook methods.
 */
package com.welremex.quickbuild.plugin.report.engine.contribution.publisher;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.extensionpoint.StatisticsSupport;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.engine.ReportHelper;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.ReportGenerator;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorStage;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.LastBuildsFile;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.LockUtils;

import java.io.File;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class StatisticsReportPublisher implements StatisticsSupport {

	private static final Logger logger = LoggerFactory.getLogger(StatisticsReportPublisher.class);
	
	/**
	 * Get the report category for this publish. 
	 */
	protected abstract ReportCategory getCategory();
	
	public boolean isApplicable(Build build) {
		// Without a category there is nothing to publish, so the publisher is not applicable.
		if (getCategory() == null)
			return false;
		ReportGenerator[] generators = getCategory().getGenerators(GeneratorStage.STATISTICS);
		
		File categoryDir = getCategory().getCategoryDirOfBuild(build);
		
		// Both conditions are required: at least one statistics-stage generator, and a category
		// directory that already exists for the build. If either is missing, collectStatistics
		// returns without creating or locking the statistics directory.
		return generators.length > 0 && categoryDir.exists();
	}
	
	/**
	 * Get the report sets defined in the build and should be published. 
	 */
	protected String[] getBuildReportSets(Build build) {
		return getCategory().getReportSetsOfBuild(build);
	}
	
	public void cleanupStatistics(Configuration configuration) {
		logger.info("Cleaning up statistics data for report '" + getCategory().getName() 
				+ "', configuration: " + configuration.getId());
		
		// The configuration's whole statistics directory, with every report set under it, is
		// removed while the write lock is held.
		File statsReportDir = getCategory().getCategoryDirOfStats(configuration);
		
		Lock lock = LockUtils.lockForWrite(statsReportDir);
		try {
			FileUtils.deleteDir(statsReportDir);
		} finally {
			lock.unlock();
		}
	}
	
	public String getStatisticsName() {
		return getCategory().getName();
	}
	
	public void collectStatistics(Build build) {
		if (!isApplicable(build))
			return;
		
		ReportCategory category = getCategory();
		String[] reportsets = getBuildReportSets(build);
		// An empty array ends the call before the statistics directory is created or any lock is
		// taken.
		if (reportsets.length == 0) {
			logger.info("No statistics data for '" + category.getName() + "'.");
			return; 
		}
		
		// make sure we only allow one thread to run the statistics collecting.
		File statsDir = category.createCategoryDirOfStats(build.getConfiguration());
		
		// One lock covers all report sets of this build. The finally block releases it and resets
		// the context to null even when a generator throws.
		Lock lock = LockUtils.lock(statsDir);
		try {

			GeneratorContext context = GeneratorContext.getContext();
			for (String reportset : reportsets) {
				// clear() comes first so that values from the previous report set do not carry
				// over. Each field below is then set again for this report set.
				context.clear();
				context.setReportCategory(category);
				context.setReportSet(reportset);
				context.setCurrentBuild(build);
				context.setSourceDir(getSourceDir(build, reportset));
				context.setGenerateStage(GeneratorStage.STATISTICS);
				context.setLocale(ReportHelper.getLocale());
				
				// Each report set gets its own working directory; for sets [A, B] there are two,
				// each created if absent. The generators and afterPublish both work in it.
				File workingDir = category.getReportDirOfStats(build.getConfiguration(), reportset);
				if (!workingDir.exists())  
					FileUtils.createDir(workingDir);
				context.setWorkingDir(workingDir);
				
				beforePublish(build);
				doPublish(build);
				afterPublish(build);
			}
		} finally {
			lock.unlock();
			GeneratorContext.setContext(null);
			logger.info("Finished collecting statistics data for report '" + category.getName() 
					+ "' [configuration: " + build.getConfiguration().getId() 
					+ ", build: " + build.getId() + "]");
		}
	}
	
	protected File getSourceDir(Build build, String reportset) {
		return getCategory().getReportDirOfBuild(build, reportset);
	}
	
	protected void doPublish(Build build) {
		ReportGenerator[] generators = getCategory().getGenerators(GeneratorStage.STATISTICS); 
		// generate() receives no arguments. The category, report set, build, directories, stage
		// and locale set on the shared GeneratorContext just before are what this loop runs with.
		for (ReportGenerator generator : generators) 
			generator.generate();
	}
	
	protected void beforePublish(Build build) {
	}
	
	protected void afterPublish(Build build) {
		/*
		 * Add this build to last builds file
		 */
		GeneratorContext context = GeneratorContext.getContext();
		// This reads the working directory from the context, so it only works inside
		// collectStatistics after the context is filled. The load-add-save sequence adds this
		// build to whatever the file already holds.
		File workingDir = context.getWorkingDir();
		LastBuildsFile lbf = new LastBuildsFile(workingDir);
		lbf.load();
		lbf.add(build);
		lbf.save();
	}

	@Override
	public String toString() {
		return getCategory().getName();
	} 
}
