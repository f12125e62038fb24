/*
 * Outcome of a test case, stored in rows by its name.
 */
package com.welremex.quickbuild.plugin.report.xunit.generator;

public enum TestStatus {
	PASS, FAIL, SKIP
}
