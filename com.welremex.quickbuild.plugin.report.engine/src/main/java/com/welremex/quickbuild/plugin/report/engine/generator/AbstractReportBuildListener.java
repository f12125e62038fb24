/*
 * Build listener that runs report generation once a build finishes and the subclass says it
 * applies. It prepares the shared GeneratorContext for the BUILD stage, then runs each of the
 * subclass's generators in array order. The category directory of the build becomes the working
 * dir, and the report-set directory is created if it is missing. The other listener callbacks do
 * nothing.
 */
package com.welremex.quickbuild.plugin.report.engine.generator;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.extensionpoint.BuildListener;
import com.welremex.quickbuild.grid.GridJob;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.util.FileUtils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractReportBuildListener implements BuildListener {

	private static Logger logger = LoggerFactory.getLogger(AbstractReportBuildListener.class);
	
	/**
	 * Report-set directory of the current build, set in buildFinished; being transient, it is left
	 * out of Java serialization.
	 */
	protected transient File reportsetDir;

	public abstract boolean isApplicable();
	protected abstract ReportCategory getCategory();
	protected abstract AbstractGenerator[] getGenerators();
	
	public void buildStarted() {
	}
	
	public void buildFinished() {
		ReportCategory category = getCategory();
		if (!isApplicable()) {
			getLogger().debug("Build listener for category [" + category.getId() + "] is not applicable.");
			return;
		}
		getLogger().info("Start build listener for category " + category.getId() + " ...");

		Build build = Context.getBuild();
		GeneratorContext context = GeneratorContext.getContext();
		// All context fields are set before any generator runs, because generators, processors and
		// rules read them through GeneratorContext.getContext().
		context.setCurrentBuild(Context.getBuild());
		context.setReportCategory(getCategory());
		context.setReportSet(getReportSet());
		context.setGenerateStage(GeneratorStage.BUILD);
		
		File reportDir = category.createCategoryDirOfBuild(build);
		reportsetDir = category.getReportDirOfBuild(build, getReportSet());
		if (!reportsetDir.exists())
			FileUtils.createDir(reportsetDir);
		context.setWorkingDir(reportDir);
		generateReports();
	}

	protected void generateReports() {
		AbstractGenerator[] generators = getGenerators();
		for (AbstractGenerator generator : generators) {
			getLogger().info("Executing generator [" + generator.getId() + "]");
			generator.generate();
		}
	}

	protected String getReportSet() {
		return "DEFAULT";
	}

	protected Logger getLogger() {
		// The logger from Context is preferred, and the class logger is the fallback when Context
		// returns none.
		Logger l = Context.getLogger();
		if (l == null)
			return logger;
		else 
			return l;
	}

	@Override
	public void jobStarted(GridJob job) {
		
	}

	@Override
	public void jobFinished(GridJob job) {
		
	}
	
}
