/*
 * Plugin setting that fills itself in by calling the inherited init() when constructed.
 */
package com.welremex.quickbuild.plugin.report.checkstyle;

import com.welremex.quickbuild.plugin.report.engine.metadata.ReportPluginSetting;

public class CheckStyleSetting extends ReportPluginSetting {
	
	public CheckStyleSetting() {
		init();
	}	
}
