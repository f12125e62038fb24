package com.welremex.quickbuild.plugin.report.engine.migration;

import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.ExecutionContext;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;

import java.io.File;

/**
 * Typed accessors over the ExecutionContext map. Each getter except getToVersion, which returns the
 * stored value's string form, casts whatever is stored under its key, so a value stored under one
 * of these keys by other means must have the getter's type, or the getter throws ClassCastException.
 */
public class MigrationContext extends ExecutionContext {

	private static final long serialVersionUID = 1L;

	/**
	 * These strings are the actual map keys. Code that reads the context directly depends on them,
	 * so renaming one hides existing entries from the accessors.
	 */
	public static String FROM_VERSION = "migrationcontext.fromversion";
	public static String TO_VERSION = "migrationcontext.toversion";
	public static String BUILD = "migrationcontext.build";
	public static String CONFIGURATION = "migrationcontext.configuration";
	public static String REPORT_DIR = "migrationcontext.reportdir";
	public static String REPORT_CATEGORY = "migrationcontext.category";
	public static String DIR = "migrationcontext.dir";

	public String getFromVersion() {
		return (String) get(FROM_VERSION);
	}

	public void setFromVersion(String fromVersion) {
		put(FROM_VERSION, fromVersion);
	}

	public String getToVersion() {
		Object toVersion = get(TO_VERSION);
		return toVersion == null ? null : toVersion.toString();
	}

	public void setToVersion(Integer toVersion) {
		put(TO_VERSION, toVersion);
	}
	
	public Build getBuild() {
		return (Build) get(BUILD);
	}

	public void setBuild(Build build) {
		put(BUILD, build);
	}

	public Configuration getConfiguration() {
		return (Configuration) get(CONFIGURATION);
	}

	public void setConfiguration(Configuration config) {
		put(CONFIGURATION, config);
	}

	public File getDir() {
		return (File) get(DIR);
	}

	public void setDir(File dir) {
		put(DIR, dir);
	}

	public File getReportDir() {
		return (File) get(REPORT_DIR);
	}

	public void setReportDir(File reportDir) {
		put(REPORT_DIR, reportDir);
	}
	
	public ReportCategory getCategory() {
		return (ReportCategory) get(REPORT_CATEGORY);
	}

	public void setCategory(ReportCategory category) {
		put(REPORT_CATEGORY, category);
	}
}
