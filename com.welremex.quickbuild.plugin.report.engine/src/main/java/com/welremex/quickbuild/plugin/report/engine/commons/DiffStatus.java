/*
 * Six status constants, declared from UNCHANGED to NEW_FAILED.
 */
package com.welremex.quickbuild.plugin.report.engine.commons;

public enum DiffStatus {
	UNCHANGED, ADDED, REMOVED, FIXED, NOT_FIXED,
	NEW_FAILED
}
