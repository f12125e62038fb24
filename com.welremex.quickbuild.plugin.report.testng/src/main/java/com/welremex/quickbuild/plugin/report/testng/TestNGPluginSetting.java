package com.welremex.quickbuild.plugin.report.testng;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportPluginSetting;

/**
 * The plugin setting for TestNG report plugin.
 * 
 */
public class TestNGPluginSetting extends ReportPluginSetting {

	/**
	 * Every new setting is populated by init() from the base class.
	 */
	public TestNGPluginSetting() {
		init();
	}
}
