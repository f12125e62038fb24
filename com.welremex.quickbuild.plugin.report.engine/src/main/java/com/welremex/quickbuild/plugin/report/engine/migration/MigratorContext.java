/*
 * Typed accessors over the key-value store inherited from ExecutionContext, holding the source and
 * target versions, build, configuration and report directory for one migration. Each getter casts
 * whatever was stored under its key, so a value of another type put under that key fails on read
 * with a ClassCastException.
 */
package com.welremex.quickbuild.plugin.report.engine.migration;

import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.plugin.report.engine.extensionpoint.ExecutionContext;

import java.io.File;

/**
 * Provide context for migration process. It contains versions, build, configuration
 * and reportDir for current migration.
 */

public class MigratorContext extends ExecutionContext  {
	private static final long serialVersionUID = 1L;

	public static String FROM_VERSION = "migratorcontext.fromversion";
	public static String TO_VERSION = "migratorcontext.toversion";
	public static String BUILD = "migratorcontext.build";
	public static String CONFIGURATION = "migratorcontext.configuration";
	public static String REPORT_DIR = "migratorcontext.reportdir";

	public String getFromVersion() {
		return (String) get(FROM_VERSION);
	}

	public void setFromVersion(String fromVersion) {
		put(FROM_VERSION, fromVersion);
	}

	public String getToVersion() {
		// stored as an Integer by setToVersion
		Object toVersion = get(TO_VERSION);
		// Reading through toString turns the Integer from setToVersion into text, so 3 comes back
		// as "3", and an absent entry gives null.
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
	
	public File getReportDir() {
		return (File) get(REPORT_DIR);
	}

	public void setReportDir(File reportDir) {
		put(REPORT_DIR, reportDir);
	}
}
