/*
 * Copies files from the context's source directory into its working directory, filtered by the
 * context's file patterns when set. doExecute logs the copy around a single FileUtils.copyFiles
 * call, while isApplicable lets callers skip the generator when the source directory is absent or
 * nothing matches. Both read directories and patterns from the shared generator context, so it
 * must be filled before either runs.
 */
package com.welremex.quickbuild.plugin.report.engine.generator.copy;

import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.plugin.report.engine.generator.AbstractGenerator;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorContext;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.util.FileUtils;

import java.io.File;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

/**
 * 直接复制源目录下匹配的文件到工作目录下
 */
public class CopyGenerator extends AbstractGenerator {
	private static final long serialVersionUID = 1L;

	public CopyGenerator(ReportCategory category) {
		super(category);
	}

	@Override
	protected void doExecute() {
		Logger logger = getLogger();
		GeneratorContext context = getContext();
		String filePatterns = context.getFilePatterns();
		File destDir = context.getWorkingDir();
		File srcDir = context.getSourceDir();
		String msg = "Start copying files from '" + srcDir + "' to '" + destDir + "'";
		// The pattern is added to the log message only when one is set.
		if (!StringUtils.isEmpty(filePatterns)) {
			msg += " with pattern '" + filePatterns + "' ...";
		}
		logger.info(msg);
		// If copyFiles throws, the success message below is never logged.
		FileUtils.copyFiles(srcDir, filePatterns, destDir, false);
		logger.info("Copying files finished successfully.");
	}
	
	/**
	 * Applicable only when the source directory exists and at least one file in it matches the
	 * patterns.
	 */
	public boolean isApplicable(Build build) {
		GeneratorContext context = getContext();
		File sourceDir = context.getSourceDir();
		// A missing source directory returns early, before any listing is attempted.
		if(!sourceDir.exists()) {
			return false;
		}
		String filePatterns = context.getFilePatterns();
		Collection<File> files = FileUtils.listFiles(sourceDir, filePatterns);
		return files.size() > 0;
	}
	
	@Override
	public String getType() {
		// Type key for this generator, distinct from the DIFF key of the diff processor.
		return "COPY";
	}

}
