/*
 * Five test status constants, from PASS to IGNORE; TestStatusType wraps them.
 */
package com.welremex.quickbuild.plugin.report.engine.commons;

public enum TestStatus {
	PASS, FAIL, ERROR, SKIP, IGNORE
}
