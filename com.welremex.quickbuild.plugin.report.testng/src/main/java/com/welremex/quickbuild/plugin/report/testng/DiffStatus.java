package com.welremex.quickbuild.plugin.report.testng;

/**
 * Diff status to indicate the new build result difference with old build result.
 * 
 */
public enum DiffStatus {
	/**
	 * Each constant classifies how an item's result in the new build compares with the old build.
	 */
	ADDED, REMOVED, UNCHANGED, FIXED, NEW_FAILED, NOT_FIXED
}
