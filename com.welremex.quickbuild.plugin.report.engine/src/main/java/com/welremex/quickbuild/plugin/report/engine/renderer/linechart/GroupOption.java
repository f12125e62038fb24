/*
 * Lists the ways line chart data can be grouped, by version, day, week or month, each with a
 * display name.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.linechart;

public enum GroupOption {     
    BY_VERSION("By Version"),
    BY_DAY("By Day"),
    BY_WEEK("By Week"),
    BY_MONTH("By Month");
    
    private final String optionName;
    
    private GroupOption(String optionName) {
        this.optionName = optionName;
    }
    
    public String getOptionName() {
        return optionName;
    }
}
