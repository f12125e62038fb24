/*
 * Shared category names for gadget providers. Each constant's value is the readable label rather
 * than a key: GRID, for example, holds "Grid Measurements & Alerts", which does not match its
 * name.
 */
package com.welremex.quickbuild.extensionpoint.support;

public interface GadgetCategory {
	
	String CONFIGURATION_AND_BUILD = "Configuration and Build";
	
	String ARTIFACTS_AND_HTML_REPORTS = "Artifacts and Html Reports";
	
	String UNIT_TEST_REPORTS = "Unit Test Reports";
	
	String UNIT_TEST_STATISTICS = "Unit Test Statistics";
	
	String CODE_COVERAGE_REPORTS = "Code Coverage Reports";
	
	String CODE_COVERAGE_STATISTICS = "Code Coverage Statistics";
	
	String CODE_INSPECTION_REPORTS = "Code Inspection Reports";
	
	String CODE_INSPECTION_STATISTICS = "Code Inspection Statistics";
	
	String CHANGES_AND_ISSUES = "Changes and Issues";
	
	String GRID = "Grid Measurements & Alerts";
	
	String PERFORMANCE_TEST = "Performance Test Reports";
	
	String PERFORMANCE_TEST_STATISTICS = "Performance Test Statistics";
	
	String OTHERS = "Others";

}
