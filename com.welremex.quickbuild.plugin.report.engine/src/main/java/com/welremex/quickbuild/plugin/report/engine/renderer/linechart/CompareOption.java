/*
 * Lists the three comparison modes for a line chart, each paired with a display name returned by
 * getOptionName.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.linechart;

public enum CompareOption {     
    ONE_METRIC("One Metric"),
    OTHER_METRICS("Compare Other Metrics"),
    OTHER_CONFIGURATION("Compare Other Configuration");
    
    private String optionName;
    
    private CompareOption(String optionName) {
        this.optionName = optionName;
    }
    
    public String getOptionName() {
        return optionName;
    }
}
