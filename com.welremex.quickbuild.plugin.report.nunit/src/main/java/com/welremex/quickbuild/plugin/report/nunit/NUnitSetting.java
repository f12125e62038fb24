/*
 * Holds the NUnit plugin's report settings and initializes them through the inherited init on
 * construction.
 */
package com.welremex.quickbuild.plugin.report.nunit;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportPluginSetting;

public class NUnitSetting extends ReportPluginSetting {

    public NUnitSetting() {
        init();
    }
}
