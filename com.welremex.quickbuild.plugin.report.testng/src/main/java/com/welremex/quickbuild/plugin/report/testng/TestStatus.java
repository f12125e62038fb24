package com.welremex.quickbuild.plugin.report.testng;

/**
 * TestStatus indicates the test result of a single test method.
 * 
 */
public enum TestStatus {
	/**
	 * Order matters: evaluateStatus ranks statuses by ordinal, so FAIL outranks PASS and PASS
	 * outranks SKIP.
	 */
	SKIP, PASS, FAIL, SUCCESS_PERCENTAGE_FAILURE
}
