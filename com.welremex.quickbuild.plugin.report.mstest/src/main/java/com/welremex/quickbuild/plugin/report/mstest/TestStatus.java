/*
 * The three test outcomes, matched against upper-cased status text.
 */
package com.welremex.quickbuild.plugin.report.mstest;

public enum TestStatus {
	PASS,
	FAIL,
	SKIP
}
