/*
 * Ways to group chart points over time, each with a display label from getOptionName.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer;

public enum GroupOption {
	BY_VERSION ("By Version"),
	BY_DAY ("By Day"),
	BY_WEEK ("By Week"),
	BY_MONTH ("By Month");
	
	private final String optionName;

	GroupOption(String optionName){
		this.optionName = optionName;
	}
	
	public String getOptionName() {
		return this.optionName;
	}
}
