package com.welremex.quickbuild.plugin.report.engine.generator;

/**
 * Defines the policy to load existing report into memory if existing.
 */
public enum ReportLoadingPolicy {

	/**
	 * Create report to memory regardless if existing or not.
	 */
	CREATE_ALWAYS,
	
	/**
	 * Only load report into memory if it exists.
	 */
	LOAD_IF_EXISTS
}
