/*
 * Report plugin setting that calls the inherited init() as soon as it is constructed.
 */
package com.welremex.quickbuild.plugin.report.mbunit;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportPluginSetting;

public class MBUnitPluginSetting extends ReportPluginSetting {

  public MBUnitPluginSetting() {
    init();
  }


}
