/*
 * Three comparison choices, each carrying the label that getOptionName returns.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer;

public enum CompareOption {

	ONE_METRIC("One Metric"), OTHER_METRICS("Compare Other Metrics"), OTHER_CONFIGURATION("Compare Other Configurations");
	
	private String optionName;
	
	private CompareOption(String optionName) {
		this.optionName = optionName;
	}

	public String getOptionName() {
		return optionName;
	}
	
}
